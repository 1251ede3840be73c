console.log("bundled app");
