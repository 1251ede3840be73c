/*
 * Checks tokens against one embedded RSA public key. validateSignature parses the PEM key on every
 * call, splits the token into header, payload and signature, and verifies the RS256 signature over
 * header.payload. Only if that check holds does it return the payload, Base64-URL-decoded as UTF-8
 * text; every failure ends in an exception.
 */
package io.ionic.liveupdates.urltokenvalidation

import android.util.Base64
import io.jsonwebtoken.SignatureAlgorithm
import io.jsonwebtoken.impl.crypto.DefaultJwtSignatureValidator
import io.jsonwebtoken.io.Decoders
import java.io.StringReader
import java.security.interfaces.RSAPublicKey
import kotlin.text.Charsets
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter

private const val CUSTOM_URL_PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\n" +
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtGiiRnRuuUN4kRxyOFUi\n" +
        "B+6Hm1iCbSqfIDtL7vAzTEIehVfMI2KVDb8pLmCG0rOX7vZ8TPkifZ4U9y7wAaj7\n" +
        "9zm6IlBaELnK0uBW3B0kKT3ZXiFnN8CvesoHqljZ6ff+DBM8UYNvEmE5wSFryQJA\n" +
        "iK3SgMJrGpEp3RM8yD0XDmbqNWhaQCN/BO3BREtAD/t9TmhZrarnC87fvQAqGcTE\n" +
        "gKu5W9VRN9fiuc33rKN39iY+uk04Nzdqbg3Qchz+NsLDy4fkmCoQuF1zFL9B09gI\n" +
        "73jUrQNnuyDye1IIB3Jz/EQhP35gii/nL75RGvSwMsv4egDA2NTAQpGFXL2zVJCk\n" +
        "kwIDAQAB\n" +
        "-----END PUBLIC KEY----- "

/**
 * Verifies the RS256 signature of the given JWT and returns its decoded payload.
 */
internal fun validateSignature(token: String): String {
    // Any parse or cast failure, such as the PEM holding a non-RSA key, is rewrapped as
    // PublicKeyException.
    val publicKey: RSAPublicKey = try {
        val pemParser = PEMParser(StringReader(CUSTOM_URL_PUBLIC_KEY))
        val converter = JcaPEMKeyConverter()
        val keyInfo = pemParser.readObject() as SubjectPublicKeyInfo
        converter.getPublicKey(keyInfo) as RSAPublicKey
    }
    catch (e: Exception) {
        throw PublicKeyException(cause = e)
    }

    // For example a.b.c splits into three parts, while a.b or a.b.c.d fail the size check below.
    val splitToken = token.split(".")

    if (splitToken.size != 3) {
        throw PublicKeyException(message = "JWT must be three Base64-URL encoded strings separated by periods.")
    }

    val (header, payload, signature) = splitToken
    val alg = SignatureAlgorithm.RS256

    val validateJwt = DefaultJwtSignatureValidator(alg, publicKey, Decoders.BASE64URL)
    // The signature covers the raw encoded header and payload joined by a period, so they are
    // passed exactly as received.
    val isValid = validateJwt.isValid("$header.$payload", signature)

    if (isValid) {
        val claims = String(Base64.decode(payload, Base64.URL_SAFE), Charsets.UTF_8)
        return claims
    }

    throw InvalidSignatureException()
}
