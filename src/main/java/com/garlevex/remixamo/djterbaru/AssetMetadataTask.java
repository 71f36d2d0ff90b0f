package com.garlevex.remixamo.djterbaru;

import android.content.res.AssetFileDescriptor;

/**
 * Executed with the descriptor of a bundled track, which it closes; a file has no station status.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

   public AssetMetadataTask(AndromoActivity.MetadataCallback callback) {
      super(callback);
   }

   @Override
   protected MetadataInfo read(AssetFileDescriptor descriptor) throws Exception {
      // The task owns the descriptor and closes it. Every asset gets empty metadata.
      descriptor.close();
      return MetadataInfo.empty();
   }
}
