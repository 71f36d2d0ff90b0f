package com.garlevex.remixamo.djterbaru;

/**
 * Executed with the URL of a remote file; a file has no station status.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

   /**
    * It does not override read, so the callback always receives MetadataInfo.empty().
    */
   public RemoteMetadataTask(AndromoActivity.MetadataCallback callback) {
      super(callback);
   }
}
