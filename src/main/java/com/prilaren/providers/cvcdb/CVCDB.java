package com.prilaren.providers.cvcdb;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * @class	CVCDB
 * @brief	Constant value of CVC DB
 *
 */
public final class CVCDB {
	
	//-------------------------------------------------------------------------
	// Trained table def
	//-------------------------------------------------------------------------
	public static final Uri TRAINED_CONTENT_URI = 
		Uri.parse("content://com.prilaren.cvcdbprovider/trained");
	
	/**
	 *	@class	Trained
	 *	@brief	Voice data and Trained object data
	 */
	public static final class Trained implements BaseColumns {
		public static final String RECORD_ID = "_id"; //! Key
		
		public static final String OBJECT_ID = "object_id";   //! Object ID
		public static final String OBJECT_TYPE = "object_type"; //! Object type
		
		public static final String MODEL_DATA = "model_data"; //! Trained model data
		public static final String VOICE_DATA = "voice_data"; //! Voice data
		
		public static final String DEFAULT_SORT_ORDER = "_id ASC";
	}

}
