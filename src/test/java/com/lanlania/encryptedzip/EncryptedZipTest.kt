package com.lanlania.encryptedzip

import example.CordovaHost
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.util.Zip4jConstants
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedZipTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val host = CordovaHost()

    @Test
    fun createWritesAnAes256ZipOfTheFilesByTheirOwnNames() {
        val a = folder.newFile("a.txt").apply { writeText("first") }
        val b = folder.newFolder("sub").resolve("b.bin").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val zip = folder.root.resolve("out.zip").path

        assertTrue(host.execute(EncryptedZip(), "create", JSONArray().put(JSONArray(listOf(a.path, b.path))).put(zip).put("pw")))

        assertEquals(PluginResult.Status.OK.ordinal, host.results.single().status)
        assertEquals(JSONObject.quote(zip), host.results.single().message)
        val zipFile = ZipFile(zip)
        val headers = zipFile.fileHeaders.map { it as FileHeader }
        assertEquals(listOf("a.txt", "b.bin"), headers.map { it.fileName })
        assertTrue(headers.all { it.isEncrypted && it.aesExtraDataRecord.aesStrength == Zip4jConstants.AES_STRENGTH_256 })
        zipFile.setPassword("pw")
        val out = folder.newFolder("out")
        zipFile.extractAll(out.path)
        assertEquals("first", out.resolve("a.txt").readText())
        assertTrue(b.readBytes().contentEquals(out.resolve("b.bin").readBytes()))
    }

    @Test
    fun missingFileAnswersErrorAndUnknownActionIsFalse() {
        val args = JSONArray().put(JSONArray().put(folder.root.resolve("missing.txt").path))
            .put(folder.root.resolve("out.zip").path).put("pw")
        assertTrue(host.execute(EncryptedZip(), "create", args))
        assertEquals(PluginResult.Status.ERROR.ordinal, host.results.single().status)

        assertFalse(host.execute(EncryptedZip(), "delete", args))
        assertEquals(1, host.results.size)
    }

    @Test(expected = JSONException::class)
    fun missingPasswordThrowsJsonException() {
        host.execute(EncryptedZip(), "create", JSONArray().put(JSONArray()).put("out.zip"))
    }
}
