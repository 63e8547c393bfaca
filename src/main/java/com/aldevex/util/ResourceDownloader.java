/*
 * Downloads a named XML resource by POST from a fixed path under the base MRA URL, sending the
 * caller's etag in an ETag header. The response is streamed into an app-private file with the same
 * name plus .xml, and the returned name lets callers open that file.
 */
package com.aldevex.util;

import android.content.Context;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class which downloads app resource XML files from the server
 */
public class ResourceDownloader {

    public static final String TAG = ResourceDownloader.class.getSimpleName();

    public static String downloadResourceXml(Context context, final String xmlFileName, final String etag)
        throws AldeVexException, IOException {

        final String url = BaseApplication.getBaseMraUrl() +
                           "/customers/app_resource/sampleagency/" + xmlFileName + ".xml";
        final BaseHttpService httpService = BaseHttpService.createForm();
        final Map<String, String> additionalHeaders = new HashMap<>();
        additionalHeaders.put("ETag", etag);
        InputStream inputStream = httpService.openStream(
                url, additionalHeaders, BaseHttpService.HttpMethod.POST);
        try {
            // MODE_PRIVATE replaces any earlier file with this name, so each download overwrites
            // the previous copy.
            FileOutputStream fileOutputStream = context.openFileOutput(xmlFileName + ".xml", Context.MODE_PRIVATE);
            int bytesRead;
            int bytesSaved = 0;
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read reports the end of the stream; bytesSaved only
            // feeds the debug log.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bytesRead);
                bytesSaved += bytesRead;
            }
            fileOutputStream.close();
            Logger.debug(TAG, "Finished downloading " + xmlFileName + " which was " + bytesSaved + " bytes");
            return xmlFileName;
        } finally {
            // The response stream is closed even when writing the file fails.
            inputStream.close();
        }
    }
}
