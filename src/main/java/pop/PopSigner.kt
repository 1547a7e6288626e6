package pop

import android.net.Uri
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.popsigning.ShieldSignature
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import pop2.PopTokenSigner
import java.security.PrivateKey

/**
 * Builds pop tokens for requests, returned as a [Flow].
 *
 * | Method              | Input                  |
 * |---------------------|------------------------|
 * | [buildPopForPost]   | headers and post body  |
 * | [buildPopForGet]    | url and headers        |
 * | [buildPopWithBase64]| headers and base64 body|
 *
 * @param popTokenTTL TTL for generated pop tokens. Defaults to 86400.
 */
class PopSigner @JvmOverloads constructor(
    @JvmField var popTokenTTL: Long = 86400L
) {

    // Appends ";body" to the ehts and the body to the hash source;
    // backslashes are stripped from the body unless it is base64 encoded.
    fun computePopHashes(
        ehts: String,
        md5Source: String,
        postBody: String,
        isBase64: Boolean,
    ): android.util.Pair<String, String> {
        // Backslashes are removed only for plain bodies: {"a":"x\\y"} hashes as {"a":"xy"}, while
        // a base64 body is hashed exactly as given.
        val bodyForMd5 = if (isBase64) postBody
                         else postBody.replace("\\", "")
        val updatedMd5Source = md5Source + bodyForMd5
        // ";body" is appended even when ehts is empty, giving ";body" for a null or empty header
        // map.
        val updatedEhts = ehts + ";body"
        AsdkLog.d("ehts : " + updatedEhts)
        AsdkLog.d("md5Source : $updatedMd5Source")
        return android.util.Pair(updatedEhts, updatedMd5Source)
    }

    /**
     * @return a Flow emitting the signed pop token.
     */
    fun buildPopForGet(
        url: String?,
        headers: Map<String, String>?,
        privateKey: PrivateKey? = null
    ): Flow<String> {
        var ehts = ""
        var md5Source = ""
        if (headers != null) { 
             ehts = buildEhts(headers)
             md5Source = buildMd5Source(headers)
        }
        // The encoded query string is appended to the hash source, ";query" to the ehts
        if (url != null) {
            val encodedQuery = Uri.parse(url).encodedQuery
            val pair: Pair<String, String>? = if (encodedQuery != null) {
                (ehts + ";query") to
                (md5Source + encodedQuery)
            } else {null}
            val (ehtsVal, md5) = pair ?: (ehts to md5Source)
            ehts = ehtsVal
            md5Source = md5
            AsdkLog.d("ehts : $ehts")
            AsdkLog.d("md5Source : $md5Source")
        }
        // The hash is taken after header, query or body parts are appended; moving it earlier
        // would sign only the headers.
        val hash = ShieldSignature.getHash(ShieldSignature.HashAlgorithm.SHA256, md5Source)

        val signer = PopTokenSigner(ehts, hash, popTokenTTL)
        val body = PopBodyFlow(signer)
        val publisher = body.toFlow()
        // The same signer feeds both the body flow and the signing flow, so the ehts, hash and TTL
        // in the token come from one place.
        return JwtSignFlow(publisher, privateKey = privateKey, signer = signer).toFlow()
                .onEach { AsdkLog.d("jwt : %s", "<hidden>") }
    }

    /**
     * @return a Flow emitting the signed pop token.
     */
    fun buildPopForPost(
        headers: Map<String, String>?,
        postBody: String?,
        privateKey: PrivateKey? = null
    ): Flow<String> {
        var ehts = ""
        var md5Source = ""
        if (headers != null) {
            ehts = buildEhts(headers)
            md5Source = buildMd5Source(headers)
        }
        if (postBody != null) {
            val pair = computePopHashes(ehts, md5Source, postBody, false)
            ehts = pair.first
            md5Source = pair.second
        }
        val hash = ShieldSignature.getHash(ShieldSignature.HashAlgorithm.SHA256, md5Source)

        val signer = PopTokenSigner(ehts, hash, popTokenTTL)
        val body = PopBodyFlow(signer)
        val publisher = body.toFlow()

        return JwtSignFlow(publisher, privateKey = privateKey, signer = signer).toFlow()
                .onEach { AsdkLog.d("jwt : %s", "<hidden>") }
    }

    /**
     * @return a Flow emitting the signed pop token.
     */
    fun buildPopWithBase64(headers: Map<String, String>, postBody: String?) : Flow<String> {
        var ehts = buildEhts(headers)
        var md5Source = buildMd5Source(headers)
        if (postBody != null) {
            val pair = computePopHashes(ehts, md5Source, postBody, true)
            ehts = pair.first
            md5Source = pair.second
        }
        AsdkLog.d("ehts : $ehts")
        AsdkLog.d("md5Source : $md5Source")
        // The base64 variant hashes with getHashWithBase64, so its tokens are not interchangeable
        // with those from buildPopForPost for the same input.
        val hash = ShieldSignature.getHashWithBase64(ShieldSignature.HashAlgorithm.SHA256, md5Source)

        val signer = PopTokenSigner(ehts, hash, popTokenTTL)

        val body = PopBodyFlow(signer)
        val publisher = body.toFlow()
        // No private key is passed here, unlike the get and post builders.
        return JwtBase64SignFlow(publisher, signer = signer).toFlow().onEach { AsdkLog.v("jwt : %s", "<hidden>") }
    }

    // Output format: "header1;header2;...;headerN"
    fun buildEhts(headers: Map<String, String>):String {
        val ehts = StringBuilder()
        // Keys and values are walked in the same map order, so the ehts names line up with the
        // values concatenated by buildMd5Source; both must read one map.
        for ((i, key) in headers.keys.withIndex()) {
            if (i == 0) ehts.append(key) else ehts.append(';').append(key)
        }
        return ehts.toString()
    }

    // Output format: "value1value2value3"
    fun buildMd5Source(headers: Map<String, String>):String {
        val md5Source = StringBuilder()
        // Values are joined with no separator, so {"a":"bc"} and {"a":"b","x":"c"} can give the
        // same source "bc" even though their ehts differ.
        for (value in headers.values) {
            md5Source.append(value)
        }
        return md5Source.toString()
    }
}
