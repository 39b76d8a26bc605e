package com.braronex.forge

import java.io.IOException

// Wire format of one TTS PCM frame. Multi-byte integers are little-endian;
// audio is 16-bit little-endian PCM.
//
//   0   magic           [4]byte "FTS1"
//   16  pcmSamples      uint32
//   20  pcmData         [pcmSamples * 2]byte
private const val TTS_PCM_FRAME_HEADER_BYTES = 20

// Parses one binary TTS PCM frame into its PCM samples.
@Throws(IOException::class)
internal fun parseTtsPcmFrame(bytes: ByteArray): ShortArray {
    if (bytes.size < TTS_PCM_FRAME_HEADER_BYTES) throw IOException("short TTS PCM frame")
    if (bytes[0] != 'F'.code.toByte() || bytes[1] != 'T'.code.toByte() ||
        bytes[2] != 'S'.code.toByte() || bytes[3] != '1'.code.toByte()
    ) {
        throw IOException("bad TTS PCM frame magic")
    }
    // Counts of 2^31 or more become negative here and fail the check below.
    val pcmSamples = readLeU32(bytes, 16).toInt()
    val expectedLength = TTS_PCM_FRAME_HEADER_BYTES + pcmSamples * 2
    // Exactly the declared samples, nothing trailing: 3 samples means 26 bytes.
    if (pcmSamples < 0 || bytes.size != expectedLength) {
        throw IOException("bad TTS PCM frame length")
    }
    val samples = ShortArray(pcmSamples)
    var offset = TTS_PCM_FRAME_HEADER_BYTES
    for (index in samples.indices) {
        val lo = bytes[offset].toInt() and 0xFF
        val hi = bytes[offset + 1].toInt() and 0xFF
        // Bytes 0x00, 0x80 give -32768, since toShort keeps the sign bit.
        samples[index] = ((lo) or (hi shl 8)).toShort()
        offset += 2
    }
    return samples
}

/**
 * Returns Long so a set top bit stays unsigned.
 */
private fun readLeU32(bytes: ByteArray, offset: Int): Long {
    return ((bytes[offset].toLong() and 0xFF)) or
        ((bytes[offset + 1].toLong() and 0xFF) shl 8) or
        ((bytes[offset + 2].toLong() and 0xFF) shl 16) or
        ((bytes[offset + 3].toLong() and 0xFF) shl 24)
}
