/*
 * Checks the closeQuietly, containsCaseInsensitive and getUrlEncoded extensions, including their
 * null receivers.
 */
package guru.core.analytics

import guru.core.analytics.ext.closeQuietly
import guru.core.analytics.ext.containsCaseInsensitive
import guru.core.analytics.ext.getUrlEncoded
import java.io.Closeable
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class JavaLangExtTest {

    @Test
    fun helpersDoWhatTheirCommentsSay() {
        var closed = false
        // close must be called and its IOException swallowed; a null receiver must not throw.
        Closeable { closed = true; throw IOException("broken") }.closeQuietly()
        (null as Closeable?).closeQuietly()
        assertTrue(closed)

        assertTrue("Session_Active".containsCaseInsensitive("ACTIVE"))
        // Two nulls count as a match; a null on one side only does not.
        assertTrue((null as String?).containsCaseInsensitive(null))
        assertFalse("x".containsCaseInsensitive(null))
        assertFalse((null as String?).containsCaseInsensitive("x"))

        // Space becomes +, reserved characters are percent-encoded, é becomes its two UTF-8 bytes,
        // and null gives an empty string.
        assertEquals("a+b%26c%3D%C3%A9", "a b&c=é".getUrlEncoded())
        assertEquals("", (null as String?).getUrlEncoded())
    }
}
