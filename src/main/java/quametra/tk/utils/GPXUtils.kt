/*
 * Reads and writes measurements as GPX files. saveArea writes one trk holding a name, a rounded
 * desc, a type tag and a trkseg of trkpt elements. loadArea walks such a file with a pull parser,
 * collecting each trkpt into a point list and taking the type tag as the calculation type. The
 * file name without its last four characters becomes the area name, and the returned data is
 * marked done.
 */
package quametra.tk.utils

import android.text.TextUtils
import android.util.Xml
import com.google.android.gms.maps.model.LatLng
import quametra.tk.CekoLog
import quametra.tk.types.AreaData
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader

object GPXUtils {
    fun loadArea(f: File): AreaData {
        val listOfPoints: ArrayList<LatLng> = ArrayList()
        var latitude = 0.0
        var longitude = 0.0
        var calculationType = ""
        val fileName = f.name
        // Drops the last four characters, so field.gpx gives field; a name shorter than four
        // characters throws here, outside the try block.
        val areaName = fileName.substring(0, f.name.length - 4)

        var desc: String
        val parser = Xml.newPullParser()
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(f)
            parser.setInput(InputStreamReader(inputStream))
            var eventType = parser.eventType
            var finished = false
            while (!finished) {
                var name: String
                when (eventType) {
                    XmlPullParser.START_DOCUMENT -> CekoLog.d("Start doc")
                    XmlPullParser.START_TAG -> {
                        name = parser.name!!
                        // nextText reads the element's text and moves the parser onto its end tag,
                        // so desc and type never reach the END_TAG branch.
                        if (name.equals(
                                "desc",
                                ignoreCase = true
                            )
                        ) {
                            // The description is only logged and does not affect the returned
                            // data.
                            desc = parser.nextText()
                            CekoLog.d("desc: $desc")
                        } else if (name.equals(
                                "type",
                                ignoreCase = true
                            )
                        ) {
                            // Stored as written; AreaData compares it exactly with area and track,
                            // with no trimming or case folding.
                            calculationType =
                                parser.nextText()
                            CekoLog.d("type:  t")
                        } else if (name.equals(
                                "trk",
                                ignoreCase = true
                            )
                            || name.equals(
                                "nome",
                                ignoreCase = true
                            )
                            || name.equals(
                                "gpx",
                                ignoreCase = true
                            )
                        ) {

                            // nothing to do
                        } else if (name.equals(
                                "trkpt",
                                ignoreCase = true
                            )
                        ) {
                            // Coordinates are held until the matching end tag; a missing or
                            // non-numeric attribute throws and is caught below, leaving the points
                            // read so far.
                            latitude = parser.getAttributeValue(null, "lat").toDouble()
                            longitude = parser.getAttributeValue(null, "lon").toDouble()
                            CekoLog.d("read point, lon: $longitude | lat:$latitude")
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        name = parser.name!!
                        if (name.equals(
                                "trkpt",
                                ignoreCase = true
                            )
                        ) {
                            // A point is added only here, so a trkpt start tag without its end tag
                            // adds nothing.
                            listOfPoints.add(LatLng(latitude, longitude))
                        } else if (name.equals(
                                "trk",
                                ignoreCase = true
                            )
                        ) {
                            // Reading stops at the first closing trk, so any later tracks in the
                            // file are ignored.
                            finished = true
                        } else if (name.equals(
                                "gpx",
                                ignoreCase = true
                            )
                        ) {
                            finished = true
                        }
                    }
                    // A file that ends before its closing trk or gpx tag, an empty one too, stops here.
                    XmlPullParser.END_DOCUMENT -> finished = true
                }
                eventType = parser.next()
            }
        } catch (e: FileNotFoundException) {
            CekoLog.d("exep", e)
        } catch (e: IOException) {
            CekoLog.d("exep", e)
        } catch (e: Exception) {
            CekoLog.d("exep", e)
        } finally {
            // Runs on success and failure alike, so the stream is closed before the partial result
            // is returned.
            inputStream?.close()
        }
        // Any failure still returns an AreaData marked done. calculationType is empty when no type
        // tag was read, and isAreaCalculation is then false.
        return AreaData(listOfPoints, calculationType, true, areaName)
    }

    /**
     * Passes IOException to the caller when the file cannot be created or written.
     */
    @Throws(IOException::class)
    fun saveArea(
        areaPoints: ArrayList<LatLng>, filePath: String,
        type: String, name: String,
        area: Double
    ): File {
        val outFile = File(filePath)
        outFile.createNewFile()
        // An existing file at this path is overwritten.
        val fw = FileWriter(outFile)
        val bw = BufferedWriter(fw)
        bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>")
        bw.write("\n")
        bw.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"CompeGPS\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">")
        bw.write("\n")
        bw.write("<metadata>")
        bw.write("File generated by Area Calculator GPS for Android")
        bw.write("</metadata>")
        bw.write("\n")
        bw.write("<trk>")
        bw.write("\n")
        // The name is HTML-escaped so characters such as < or & keep the XML well formed.
        bw.write("<name>" + TextUtils.htmlEncode(name) + "</name>")
        // Only the exact track type gets a length in meters; any other type, including an empty
        // one, is written as square meters.
        if (type == AreaData.TRACK_TYPE) {
            // Rounds down to one decimal: 123.456 becomes 1234.56, floors to 1234, then 123.4 m.
            bw.write(
                "<desc>" + Math.floor(area * 10) / 10 + " m</desc>"
            )
        } else {
            // Rounds down to two decimals: 123.456 becomes 12345.6, floors to 12345, then 123.45
            // m^2.
            bw.write(
                "<desc>" + Math.floor(area * 100) / 100 + " m^2</desc>"
            )
        }
        bw.write("<type>" + type + "</type>")
        bw.write("<trkseg>")
        bw.write("\n")
        for (loc in areaPoints) {
            val lat = loc.latitude
            val lon = loc.longitude
            // Each point is written as an empty trkpt with only lat and lon attributes, which is
            // what loadArea reads back.
            bw.write(
                "<trkpt lat=\"" + lat.toString() + "\" lon=\"" + lon.toString() + "\" >"
            )
            bw.write("\n")
            bw.write("</trkpt>")
            bw.write("\n")
        }
        bw.write("</trkseg>")
        bw.write("\n")
        bw.write("</trk>")
        bw.write("\n")
        bw.write("</gpx>")
        bw.write("\n")
        bw.close()
        return outFile
    }
}
