/*
 * Keeps in-memory lookups over DeviceContactsDatabaseDriver for contact ids, immutable ids, names,
 * photos, phone numbers and number labels. Most getters return a fixed value for a null, empty or
 * negative input, and otherwise ask their own Cache for the key, passing a loader whose onLoad
 * calls the matching DeviceContactsDatabaseDriver method. All eight caches get the same lifetime
 * and are emptied together by clear. The default-image counter is static state shared by both
 * getContactPhoto overloads and ContactPhotoLoader, so contacts and numbers without a photo take
 * the default images in turn.
 */
package com.briravex.callsblocker;

import android.content.Context;

import com.briravex.utilities.Cache;

import java.util.List;

public class ContactsDataCache {
	/**
	 * 5 * 60000 = 300000, the lifetime value passed to each of the caches below.
	 */
	private static final long CONTACT_IDENTIFIERS_LIFE_TIME = 5 * 60000L;
	/**
	 * Images handed out in rotation to contacts and numbers that have no photo of their own.
	 */
	public static final int [] DEFAULT_CONTACT_IMAGES = { R.drawable.ic_contact_1, R.drawable.ic_contact_2, R.drawable.ic_contact_3 };
	
	private static LocalContactIdentifierByPhoneNumberLoader iLocalContactIdentifierByPhoneNumberLoader = new LocalContactIdentifierByPhoneNumberLoader();
	private static LocalContactIdentifierByImmutableIdLoader iLocalContactIdentifierByImmutableIdLoader = new LocalContactIdentifierByImmutableIdLoader();
	private static ContactImmutableIdentifierByLocalIdLoader iContactImmutableIdentifierByLocalIdLoader = new ContactImmutableIdentifierByLocalIdLoader();
	private static ContactImmutableIdentifierByPhoneNumberLoader iContactImmutableIdentifierByPhoneNumberLoader = new ContactImmutableIdentifierByPhoneNumberLoader();
	private static ContactNameLoader iContactNameLoader = new ContactNameLoader();
	private static ContactPhotoLoader iContactPhotoLoader = new ContactPhotoLoader();
	private static ContactPhoneNumbersLoader iContactPhoneNumbersLoader = new ContactPhoneNumbersLoader();
	private static PhoneNumberLabelLoader iPhoneNumberLabelLoader = new PhoneNumberLabelLoader();
	
	private static Cache iContactIdentifiersByPhoneNumbersCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iContactIdentifiersByImmutableIdsCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iContactImmutableIdentifiersByLocalIdCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iContactImmutableIdentifiersByPhoneNumberCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iContactNamesCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iContactPhotosCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iContactPhoneNumbersCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iPhoneNumberLabelsCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	
	/**
	 * Index of the last default image handed out; it is advanced before use, so starting from 0
	 * the images go 1, 2, 0, 1 and so on.
	 */
	private static int iCurrentContactPhotoIndex = 0;
	
	/**
	 * Empties all eight caches at once; the default-image counter keeps its current value.
	 */
	public static void clear() {
		iContactIdentifiersByPhoneNumbersCache.clear();
		iContactIdentifiersByImmutableIdsCache.clear();
		iContactImmutableIdentifiersByLocalIdCache.clear();
		iContactImmutableIdentifiersByPhoneNumberCache.clear();
		iContactNamesCache.clear();
		iContactPhotosCache.clear();
		iContactPhoneNumbersCache.clear();
		iPhoneNumberLabelsCache.clear();
	}
	
	public static long getContactIdentifierByPhoneNumber(Context context, String phoneNumber) {
		if ((phoneNumber == null) || (phoneNumber.isEmpty())) return DeviceContactsDatabaseDriver.ID_ERROR;
		// The cache key is the number string exactly as passed, so one number written in two
		// formats gets two entries.
		return ((Long) iContactIdentifiersByPhoneNumbersCache.get(context, phoneNumber, iLocalContactIdentifierByPhoneNumberLoader)).longValue();
	}
	
	public static long getContactIdentifierByImmutableId(Context context, String immutableId) {
		if ((immutableId == null) || (immutableId.isEmpty())) return DeviceContactsDatabaseDriver.ID_ERROR;
		return ((Long) iContactIdentifiersByImmutableIdsCache.get(context, immutableId, iLocalContactIdentifierByImmutableIdLoader)).longValue();
	}
	
	public static String getContactImmutableIdByLocalId(Context context, long id) {
		// Negative ids return null without a cache lookup.
		if (id < 0) return null;
		return (String) iContactImmutableIdentifiersByLocalIdCache.get(context, Long.valueOf(id), iContactImmutableIdentifierByLocalIdLoader);
	}
	
	public static String getContactImmutableIdByPhoneNumber(Context context, String phoneNumber) {
		if ((phoneNumber == null) || (phoneNumber.isEmpty())) return null;
		return (String) iContactImmutableIdentifiersByPhoneNumberCache.get(context, phoneNumber, iContactImmutableIdentifierByPhoneNumberLoader);
	}
	
	public static String getContactName(Context context, long id, String phoneNumber) {
		// The hidden-number check comes before the id check, so a call without a number gives the
		// hidden-number text even for a valid id.
		if ((phoneNumber == null) || (phoneNumber.isEmpty())) return context.getString(R.string.hidden_number);
		if (id < 0) return null;
		return (String) iContactNamesCache.get(context, Long.valueOf(id), iContactNameLoader);
	}
	
	public static String getContactName(Context context, long id) {
		if (id < 0) return null;
		return (String) iContactNamesCache.get(context, Long.valueOf(id), iContactNameLoader);
	}
	
	public static Object getActiveUserPhoto(Context context) {
		long id = DeviceContactsDatabaseDriver.getActiveUserIdentifier(context);
		// With no active user id the device-owner image is used; otherwise id is non-negative and
		// the call below takes its cached-photo branch, so the number argument is not read.
		if (id < 0) return Integer.valueOf(R.drawable.ic_contact_device_owner);
		return getContactPhoto(context, id, "");
	}
	
	public static Object getContactPhoto(Context context, long id, String phoneNumber) {
		// Known contacts use the photo cache keyed by id and load through ContactPhotoLoader.
		if (id >= 0) return iContactPhotosCache.get(context, id, iContactPhotoLoader);
		// A negative id with no number, as for a hidden caller, gets the unknown-contact image
		// without advancing the counter.
		if (phoneNumber == null || phoneNumber.isEmpty()) return R.drawable.ic_contact_unknown;
		// Unknown numbers get one of the default images, rotating between them
		iCurrentContactPhotoIndex = (iCurrentContactPhotoIndex + 1) % DEFAULT_CONTACT_IMAGES.length;
		// The chosen default image is stored in the photo cache under the number, and the result
		// of put is returned.
		return iContactPhotosCache.put(phoneNumber, DEFAULT_CONTACT_IMAGES[iCurrentContactPhotoIndex], false);
	}
	
	/**
	 * Unlike the three-argument version, a negative id here gets the next default image with
	 * nothing cached, so repeated calls for one unknown contact can return different images.
	 */
	public static Object getContactPhoto(Context context, long id) {
		if (id >= 0) return iContactPhotosCache.get(context, id, iContactPhotoLoader);
		iCurrentContactPhotoIndex = (iCurrentContactPhotoIndex + 1) % DEFAULT_CONTACT_IMAGES.length;
		return DEFAULT_CONTACT_IMAGES[iCurrentContactPhotoIndex];
	}
	
	public static List<String> getContactPhoneNumbers(Context context, long id) {
		if (id < 0) return null;
		return (List<String>) iContactPhoneNumbersCache.get(context, Long.valueOf(id), iContactPhoneNumbersLoader);
	}
	
	public static String getPhoneNumberLabel(Context context, String phoneNumber) {
		if ((phoneNumber == null) || (phoneNumber.isEmpty())) return null;
		return (String) iPhoneNumberLabelsCache.get(context, phoneNumber, iPhoneNumberLabelLoader);
	}
	
	private static class LocalContactIdentifierByPhoneNumberLoader implements Cache.OnLoad {
		@Override
		public Object onLoad(Context context, Object object) {
			return DeviceContactsDatabaseDriver.getContactIdentifier(context, (String) object);
		}
	}

	private static class LocalContactIdentifierByImmutableIdLoader implements Cache.OnLoad {
		@Override
		public Object onLoad(Context context, Object object) {
			return DeviceContactsDatabaseDriver.getLocalContactIdByImmutableId(context, (String) object);
		}
	}

	private static class ContactImmutableIdentifierByLocalIdLoader implements Cache.OnLoad {
		@Override
		public Object onLoad(Context context, Object object) {
			return DeviceContactsDatabaseDriver.getContactImmutableIdByLocalId(context, (Long) object);
		}
	}
	
	private static class ContactImmutableIdentifierByPhoneNumberLoader implements Cache.OnLoad {
		@Override
		public Object onLoad(Context context, Object object) {
			return DeviceContactsDatabaseDriver.getContactImmutableIdByPhoneNumber(context, (String) object);
		}
	}
	
	private static class ContactNameLoader implements Cache.OnLoad {
		@Override
		public Object onLoad(Context context, Object object) {
			return DeviceContactsDatabaseDriver.getContactName(context, (Long) object);
		}
	}
	
	private static class ContactPhotoLoader implements Cache.OnLoad {
		@Override
		public Object onLoad(Context context, Object object) {
			Object result = DeviceContactsDatabaseDriver.getContactPhotoThumbnail(context, (Long) object);
			// A contact without a thumbnail gets the next default image; this choice is what the
			// photo cache stores under the contact's id.
			if (result == null) {
				iCurrentContactPhotoIndex = (iCurrentContactPhotoIndex + 1) % DEFAULT_CONTACT_IMAGES.length;
				result = DEFAULT_CONTACT_IMAGES[iCurrentContactPhotoIndex];
			}
			return result;
		}
	}
	
	private static class ContactPhoneNumbersLoader implements Cache.OnLoad {
		@Override
		public Object onLoad(Context context, Object object) {
			return DeviceContactsDatabaseDriver.getContactPhoneNumbers(context, (Long) object);
		}
	}

	private static class PhoneNumberLabelLoader implements Cache.OnLoad {
		@Override
		public Object onLoad(Context context, Object object) {
			return DeviceContactsDatabaseDriver.getPhoneNumberLabel(context, (String) object);
		}
	}
}
