/*
 * Serializable record describing one database object: its IDs, type, command text, state flags,
 * optional extra detail and model and voice arrays. Nested serializable classes hold extra detail
 * for music, artist, album and application entries. Three comparators sort these records: by
 * command text using a locale collator, by objectID, or by application package name and then class
 * name.
 */
package com.prilaren.cvc.vcutil;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

public class DBObjectInfo implements java.io.Serializable {
	private static final long serialVersionUID = 1917484840887691913L;
    public int        databaseID = 0;
    public int        objectID = 0;
    public int        objectType = DatabaseMgr.DB_OBJ_NONE;
    public String     command = null;
    
    public boolean    selected = false;
    public boolean    trained = false;
    public boolean    flag = false;
    
    /**
     * Holds extra detail such as the nested info classes below; DBObjectAPComparator requires it
     * to be an ApplicationInfo.
     */
    public Serializable   extraInfo = null;    
    public int[]      modelData = null;
    public byte[]     voiceData = null;


    
    public static class MusicInfo implements Serializable {
		private static final long serialVersionUID = 4788852329298771594L;
		public long   fileTime = 0;
        public String album = null;
        public String artist = null;
        public String title = null;
        public int    albumID = 0;
    }
    
    public static class ArtistInfo implements Serializable {
		private static final long serialVersionUID = 3708063416313218844L;
		public int    numOfAlbums = 0;
        public int    numOfSongs = 0;
    }


    
    public static class AlbumInfo implements Serializable {
		private static final long serialVersionUID = 1272063610729027569L;
		public String artistName = null;       
        public int    numOfSongs = 0;
    }

    public static class ApplicationInfo implements Serializable {
		private static final long serialVersionUID = -1666517887393497610L;
		public String packageName = null;
        public String className = null;
    }
    
    public static class DBObjectCommandComparator implements Comparator<DBObjectInfo> {
		/**
		 * Created once for the default locale when the class loads, and shared by every comparator
		 * instance.
		 */
		static Collator myCollator = Collator.getInstance();
		
	    @Override
		public int compare(DBObjectInfo lhs, DBObjectInfo rhs) {
	    	// Objects that are null or have a null command sort before those with a command, and
	    	// two such objects compare equal; for example, command "b" against a null command
	    	// gives 1.
	    	if (lhs != null && lhs.command != null) {
	    		if (rhs != null && rhs.command != null) {
	    			return myCollator.compare(lhs.command, rhs.command);
	    		}
				else {
					return 1;
				}
	    	}
	    	else if (rhs != null && rhs.command != null) {
	    		return -1;
	    	}
	    	return 0;
		}
	}
    
   
    /**
     * Comparator ordering objects by objectID, for use with
     * java.util.Arrays.sort(), java.util.Arrays.binarySearch()...
     */
    public static class DBObjectComparator implements Comparator<DBObjectInfo> {
		/**
		 * Uses explicit comparisons rather than subtraction, so extreme IDs cannot overflow:
		 * Integer.MIN_VALUE against 1 gives -1. Neither argument may be null.
		 */
		public int compare(DBObjectInfo lhs, DBObjectInfo rhs) {
			int result = 0;
			if (lhs.objectID < rhs.objectID) {
				result = -1;
			}
			else if (lhs.objectID > rhs.objectID) {
				result = 1;
			}
			return result;
		}
    }

	public static class DBObjectAPComparator implements Comparator<DBObjectInfo> {
		public int compare(DBObjectInfo lhs, DBObjectInfo rhs) {
			int result = 0;
			// Both objects must carry an ApplicationInfo whose packageName and className are
			// non-null, or the cast or compareTo throws.
			ApplicationInfo App1 = (ApplicationInfo)lhs.extraInfo;
			ApplicationInfo App2 = (ApplicationInfo)rhs.extraInfo;
			
			result = App1.packageName.compareTo(App2.packageName);
			// Class name breaks ties only between entries from the same package.
			if (result == 0) {
				result = App1.className.compareTo(App2.className);
			}
			
			return result;
		}
	}

}
