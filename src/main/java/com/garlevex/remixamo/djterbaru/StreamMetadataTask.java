/*
 * Fetches a stream server's status page and turns its comma-separated fields into a MetadataInfo;
 * TrackInfoTask calls read on its worker thread and hands the callback MetadataInfo.empty()
 * instead whenever read throws, including on a short page or a non-numeric field.
 */
package com.garlevex.remixamo.djterbaru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Executed with a live stream's URL: reads the status page /7.html of its server, whose body is
 * "current,status,peak,max,unique,bitrate,title".
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

   public StreamMetadataTask(AndromoActivity.MetadataCallback callback) {
      super(callback);
   }

   @Override
   protected MetadataInfo read(String streamUrl) throws IOException {
      HttpURLConnection connection = (HttpURLConnection)new URL(new URL(streamUrl), "/7.html").openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      try {
         InputStream in = connection.getInputStream();
         byte[] buffer = new byte[4096];
         for(int count; (count = in.read(buffer)) > 0 && !this.isCancelled(); ) {
            page.write(buffer, 0, count);
         }
      } finally {
         connection.disconnect();
      }

      // Drops everything up to <body> and from </body> on, ignoring case and across lines; the
      // limit of 7 keeps commas of the title in the last field, so "3,1,9,100,5,128,A, B" gives
      // the title "A, B".
      String[] fields = page.toString("UTF-8").replaceAll("(?is).*<body>|</body>.*", "").split(",", 7);
      if(fields.length < 7) {
         throw new IOException("Not a status page");
      }

      MetadataInfo metadata = new MetadataInfo(fields[6].trim());
      metadata.currentListeners = Integer.parseInt(fields[0].trim());
      metadata.online = Integer.parseInt(fields[1].trim());
      metadata.peakListeners = Integer.parseInt(fields[2].trim());
      metadata.listenerLimit = Integer.parseInt(fields[3].trim());
      metadata.maxListeners = metadata.listenerLimit;
      metadata.bitrate = Integer.parseInt(fields[5].trim());
      return metadata;
   }
}
