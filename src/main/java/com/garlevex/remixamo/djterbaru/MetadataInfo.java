package com.garlevex.remixamo.djterbaru;

/**
 * The status of a live stream's station, as its server reports it.
 */
public class MetadataInfo {
   /**
    * Compared by reference, so a new MetadataInfo("") is not taken as empty.
    */
   private static final MetadataInfo EMPTY = new MetadataInfo("");
   private final String stationName;
   /**
    * The counts stay 0 until something sets them.
    */
   public int online;
   public int currentListeners;
   public int listenerLimit;
   public int peakListeners;
   public int maxListeners;
   public int bitrate;

   public MetadataInfo(String stationName) {
      this.stationName = stationName;
   }

   /**
    * The one instance that stands for no metadata; callers compare with it by reference.
    */
   public static MetadataInfo empty() {
      return EMPTY;
   }

   public String getStationName() {
      return this.stationName;
   }
}
