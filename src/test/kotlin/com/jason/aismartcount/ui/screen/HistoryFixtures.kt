/*
 * Adds one history record straight into the host's server for the single logged-in user, with an
 * uploaded PNG and evenly spaced dots, so history screens have data without running a real
 * recognition.
 */
package com.jason.aismartcount.ui.screen

import com.jason.aismartcount.HostRule
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import standin.server.addHistoryRecord
import standin.server.uploads

/**
 * A recognition of the logged-in user as the server would have kept it: a 200×100 picture on the
 * server and [count] dots, [daysAgo] days back. Returns the record id.
 */
fun HostRule.recognized(type: String = "circle", count: Int = 3, daysAgo: Int = 0, hoursAgo: Int = 0): Int {
    // single() throws unless exactly one user exists, so login must come first.
    val user = server.users.values.single()
    val name = server.randomId("img_", 6) + ".png"
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", it) }
    server.uploads.files[name] = "image/png" to png.toByteArray()
    val dots = List(count) { mapOf("x" to 10f + it * 20f, "y" to 50f, "r" to 6f, "confidence" to 0.9) }
    // For example, daysAgo 1 and hoursAgo 2 put the record 93,600,000 ms before the server's now.
    val at = server.now() - daysAgo * 86_400_000L - hoursAgo * 3_600_000L
    return server.addHistoryRecord(user, "${server.baseUrl}/uploads/$name", type, dots, at)
}

