/*
 * Records which step of a live update failed, with an optional message.
 */
package io.ionic.liveupdates.data.model

import io.ionic.liveupdates.LiveUpdate

class FailResult(
  val liveUpdate: LiveUpdate,
  val failStep: FailStep,
  val failMsg: String? = null,
)
