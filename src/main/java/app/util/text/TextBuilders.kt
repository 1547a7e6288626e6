/*
 * Assembles strings with StringBuilder, StringBuffer or plain concatenation, and adds a few
 * logging, Bundle, error-response and arithmetic one-liners. Functions that take a builder append
 * to it in place, and those that return a String return the builder's whole contents, including
 * anything it held before the call. Functions without a builder create a fresh one or concatenate,
 * so no state is shared between calls. Int, Long, null and object arguments are rendered through
 * their string forms, with null becoming the text "null".
 */
@file:JvmName("TextBuilders")
@file:JvmMultifileClass

package app.util.text

import android.content.Context
import android.content.Intent
import android.util.Log
import app.common.ResultChecks
import kotlin.jvm.internal.Ref
import org.xbill.DNS.Tokenizer

/**
 * Appends in order and returns the whole buffer, e.g. a builder holding "x" with "a", "b", "c"
 * gives "xabc".
 */
fun appendThree(builder: StringBuilder, s: String, s1: String, s2: String): String {
    builder.append(s)
    builder.append(s1)
    builder.append(s2)
    return builder.toString()
}

fun appendFour(builder: StringBuilder, s: String, s1: String, s2: String, s3: String): String {
    builder.append(s)
    builder.append(s1)
    builder.append(s2)
    builder.append(s3)
    return builder.toString()
}

/**
 * BigInteger.divide truncates toward zero, so 7 and 2 append "3"; a zero divisor throws
 * ArithmeticException before anything is appended.
 */
fun appendQuotient(a: java.math.BigInteger, b: java.math.BigInteger, builder: StringBuilder, suffix: String): String {
    builder.append(a.divide(b).toString())
    builder.append(suffix)
    return builder.toString()
}

/**
 * positionDescription is the parser's own text describing its current location in the input.
 */
fun appendPosition(parser: org.xmlpull.v1.XmlPullParser, builder: StringBuilder, s: String): String {
    builder.append(parser.positionDescription)
    builder.append(s)
    return builder.toString()
}

fun newStringBuffer(s: String): StringBuffer = StringBuffer().append(s)

/**
 * capacity only presizes the builder, and all four strings are kept even when they exceed it.
 */
fun newSizedStringBuilder(capacity: Int, s1: String, s2: String, s3: String, s4: String): StringBuilder =
    StringBuilder(capacity).append(s1).append(s2).append(s3).append(s4)

fun newStringBuilder(s: String): StringBuilder = StringBuilder().append(s)

fun newStringBuilderWithInt(prefix: String, middle: Int, suffix: String): StringBuilder =
    StringBuilder().append(prefix).append(middle).append(suffix)

fun errorResponse(code: Int, message: String): com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse =
    com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse().addError(code, message)

fun newStringBuilderFive(s: String, i: Int, s1: String, i1: Int, s2: String): StringBuilder =
    StringBuilder().append(s).append(i).append(s1).append(i1).append(s2)

fun concatTwoBuilder(a: String, b: String): StringBuilder = StringBuilder().append(a).append(b)

fun concatThreeBuilder(a: String, b: String, c: String): StringBuilder = StringBuilder().append(a).append(b).append(c)

fun concatFiveBuilder(a: String, b: String, c: String, d: String, e: String): StringBuilder =
    StringBuilder().append(a).append(b).append(c).append(d).append(e)

/**
 * Makes the ClassNotFoundException the cause of a new NoClassDefFoundError, which initCause
 * returns as a Throwable.
 */
fun classNotFoundToError(e: ClassNotFoundException): Throwable =
    NoClassDefFoundError().initCause(e)

fun newObjectRef(value: Any?): Ref.ObjectRef<Any?> {
    ResultChecks.checkResult(value)
    return Ref.ObjectRef<Any?>()
}

/**
 * The tokenizer builds the exception from the joined message s1 + s2.
 */
fun textParseException(s1: String, s2: String, tokenizer: Tokenizer): org.xbill.DNS.TextParseException =
    tokenizer.exception(s1 + s2)

/**
 * The three parts are joined first, then logged at warning level under tag.
 */
fun logWarning(capacity: Int, p1: String, p2: String, p3: String, tag: String) {
    Log.w(tag, StringBuilder(capacity).append(p1).append(p2).append(p3).toString())
}

fun sendPackageBroadcast(context: Context, intent: Intent, broadcast: Intent) {
    intent.setPackage(context.packageName)
    context.sendBroadcast(broadcast)
}

/**
 * Appends value at the end of list and returns index unchanged, not the position where value
 * landed.
 */
fun addLongToList(value: Long, list: java.util.ArrayList<Long>, index: Int): Int? {
    list.add(value)
    return index
}

fun appendClassName(c: Class<*>, builder: StringBuilder, suffix: String) {
    builder.append(c.name)
    builder.append(suffix)
}

fun warnConcat(s: String, s2: String, logger: org.slf4j.Logger) {
    logger.warn(s + s2)
}

fun appendMessage(buf: StringBuffer, p2: Int, p3: String, msg: org.neodatis.odb.core.server.layers.layer3.engine.Message, tail: String) {
    buf.append(p2).append(p3).append(msg.toString()).append(tail)
}

fun appendElapsedInfo(builder: StringBuffer, p2: String, label: String, end: Long, start: Long, target: StringBuffer) {
    builder.append(p2).append(label).append(end - start)
    org.neodatis.tool.DLogger.info(target)
}

fun appendChar(builder: StringBuilder, s: String, ch: Char, s2: String) {
    builder.append(s)
    builder.append(ch)
    builder.append(s2)
}

/**
 * A null s2 is appended as the text "null".
 */
fun appendStrings(builder: StringBuilder, s: String, s2: String?, s3: String) {
    builder.append(s)
    builder.append(s2)
    builder.append(s3)
}

/**
 * Computes (v0 - v1) * t + base, e.g. v0 5, v1 1, t 0.5 and base 2 give 4.
 */
fun lerp(v0: Float, v1: Float, t: Float, base: Float): Float {
    return (v0 - v1) * t + base
}

fun appendFourStrings(builder: StringBuilder, s: String, s2: String?, s3: String, tail: String) {
    builder.append(s)
    builder.append(s2)
    builder.append(s3)
    builder.append(tail)
}

/**
 * Uses integer arithmetic: 7, 3, 2, 1 gives 21 / 2 = 10, plus 1 = 11. A product past Int range
 * wraps before the division, and c of 0 throws ArithmeticException.
 */
fun scaleAndOffset(a: Int, b: Int, c: Int, offset: Int): Int = (a * b) / c + offset

/**
 * The prefix stays in the builder after the call, and the builder's full contents are logged at
 * debug level.
 */
fun debugBuilder(builder: StringBuilder, prefix: String, logger: org.slf4j.Logger) {
    builder.append(prefix)
    logger.debug(builder.toString())
}

fun appendViewValue(view: androidx.recyclerview.widget.RecyclerView, builder: StringBuilder): String {
    builder.append(view.toString())
    return builder.toString()
}

fun warnBuilder(builder: StringBuilder, s: String, logger: org.slf4j.Logger) {
    builder.append(s)
    logger.warn(builder.toString())
}

/**
 * path is the reader's current location in JSONPath style, such as $.items[0].
 */
fun appendResult(from: com.google.gson.stream.JsonReader, builder: StringBuilder): String {
    builder.append(from.path)
    return builder.toString()
}

/**
 * The DecimalFormat pattern decides digits and grouping before tail follows.
 */
fun appendFormatted(format: java.text.DecimalFormat, value: Long, builder: StringBuilder, tail: String) {
    builder.append(format.format(value))
    builder.append(tail)
}

fun appendClassNameResult(c: Class<*>, builder: StringBuilder): String {
    builder.append(c.name)
    return builder.toString()
}

/**
 * Returns the Bundle's value for key, or null when the Bundle has no mapping for it.
 */
fun getBundleValue(bundle: android.os.Bundle, view: String, typeName: String, suffix: String, key: String): Any? {
    return bundle.get(key)
}

fun appendClassNameSuffix(c: Class<*>, builder: StringBuilder, suffix: String): String {
    builder.append(c.name)
    builder.append(suffix)
    return builder.toString()
}

fun appendConnectionName(conn: org.neodatis.odb.core.server.connection.ClientServerConnection, buf: StringBuffer, suffix: String) {
    buf.append(conn.name).append(suffix)
}

fun appendObjectClassName(obj: Any, builder: StringBuilder, suffix: String): String {
    builder.append(obj.javaClass.name)
    builder.append(suffix)
    return builder.toString()
}

/**
 * Builds the same ErrorResponse as errorResponse and returns its string form.
 */
fun errorResponseString(code: Int, message: String): String =
    com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse().addError(code, message).toString()

fun concatIntSuffix(prefix: String, middle: Int): String = prefix + middle

fun formatWithInt(capacity: Int, s: String, middle: Int): String =
    StringBuilder(capacity).append(s).append(middle).toString()

/**
 * The Int is written in decimal, so "x", 1, "y" gives "x1y".
 */
fun concatThree(a: String, b: Int, c: String): String = a + b + c

fun formatThreeStrings(capacity: Int, s: String, s2: String, s3: String): String =
    StringBuilder(capacity).append(s).append(s2).append(s3).toString()

fun concatFour(prefix: String, middle: Int, middle2: String, significand: Int): String =
    prefix + middle + middle2 + significand

fun concatLong(s: String, middle: Long): String = s + middle

fun concatLongSuffix(s: String, middle: Long, suffix: String): String = s + middle + suffix

/**
 * A null s becomes the four-character text "null" through toString, so null with offset 1 gives 5.
 */
fun lengthPlus(s: String?, offset: Int): Int = s.toString().length + offset

fun concatFragment(prefix: String, middle: androidx.fragment.app.Fragment, suffix: String): String =
    prefix + middle + suffix

/**
 * The File contributes its path through toString.
 */
fun concatFile(s: String, f: java.io.File): String = s + f

fun concatFileSuffix(s: String, file: java.io.File, suffix: String): String = s + file + suffix

fun concatBuffer(s: String, s2: String): String = StringBuffer().append(s).append(s2).toString()

fun concatTwo(p1: String, p2: String): String = p1 + p2

fun concatThreeStrings(s: String, s2: String, s3: String): String = s + s2 + s3

fun concatFourStrings(s: String, s2: String, s3: String, s4: String): String = s + s2 + s3 + s4

fun concatFiveStrings(s: String, s2: String, s3: String, s4: String, s5: String): String =
    s + s2 + s3 + s4 + s5

fun appendBufferTwo(builder: StringBuffer, s: String, s2: String): String {
    builder.append(s).append(s2)
    return builder.toString()
}

/**
 * Returns a new Bundle that holds a single String entry.
 */
fun bundleWithString(key: String, value: String): android.os.Bundle {
    val bundle = android.os.Bundle()
    bundle.putString(key, value)
    return bundle
}

/**
 * Appends the Int in decimal and then suffix, returning the whole buffer.
 */
fun appendIntBuilder(builder: StringBuilder, intName: Int, suffix: String): String {
    builder.append(intName)
    builder.append(suffix)
    return builder.toString()
}

fun appendTwoBuilder(builder: StringBuilder, s: String, s2: String): String {
    builder.append(s)
    builder.append(s2)
    return builder.toString()
}
