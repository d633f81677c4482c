/*
 * Looks up contact data through the Android contacts provider. It maps between phone numbers,
 * contact ids and raw-contact source ids, and reads a contact's name, group titles, phone numbers,
 * number label and photos. Lookups return the first matching row. A miss or an exception yields
 * `ID_ERROR` for ids and null for objects, and exceptions are logged rather than thrown. Several
 * methods chain: a phone number is resolved to a contact id, and that id feeds the id-based
 * queries, whose `id >= 0` checks turn an `ID_ERROR` result into null. `showContactDetails` is the
 * one method that opens a screen instead of querying.
 */
package com.briravex.callsblocker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import com.briravex.utilities.LogUtilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DeviceContactsDatabaseDriver {
    /**
     * Sentinel for a failed or missing id lookup. The id-based methods reject it through their `id
     * >= 0` checks.
     */
    public static final long ID_ERROR = -1;

    /**
     * Returns the `_ID` of the first row of the device owner's profile, or `ID_ERROR` when there
     * is no profile row or the query fails.
     */
    public static long getActiveUserIdentifier(Context context) {
        try {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, new String[]{ContactsContract.Profile._ID}, null, null, null);
            if (cursor != null)
                try {
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        return cursor.getLong(0);
                    }
                } catch (Exception e) {
                    LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
                } finally {
                    cursor.close();
                }
        } catch (Exception e) {
            LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
        }
        return ID_ERROR;
    }

    /**
     * Resolves a number through the phone-lookup filter URI and returns the first matching
     * contact's `_ID`. The provider does the number matching. A null or empty number skips the
     * query and yields `ID_ERROR`.
     */
    public static long getContactIdentifier(Context context, String phoneNumber) {
        if (phoneNumber != null && !phoneNumber.isEmpty())
            try {
                Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                Cursor cursor = context.getContentResolver().query(uri, new String[]{PhoneLookup._ID}, null, null, null);
                if (cursor != null)
                    try {
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            return cursor.getLong(0);
                        }
                    } catch (Exception e) {
                        LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
                    } finally {
                        cursor.close();
                    }
            } catch (Exception e) {
                LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
            }
        return ID_ERROR;
    }

    /**
     * Joins ids with ", " for use inside an SQL IN list: [3, 7] gives "3, 7", and an empty list
     * gives "".
     */
    private static String getLongValues(List<Long> longs) {
        StringBuilder builder = new StringBuilder();
        String separator = "";
        for (Long id : longs) {
            builder.append(separator).append(Long.toString(id));
            separator = ", ";
        }
        return builder.toString();
    }

    /**
     * Turns group row ids into group titles, in the order the provider returns them. It returns
     * null when no group row matches or the query fails. The only caller passes a non-empty list.
     */
    private static List<String> getContactGroups(Context context, List<Long> groupsIds) {
        try {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups.TITLE}, String.format("%s IN (%s)", ContactsContract.Groups._ID, getLongValues(groupsIds)), null, null);
            if (cursor != null)
                try {
                    if (cursor.getCount() != 0) {
                        List<String> groups = new ArrayList<String>();
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                            groups.add(cursor.getString(0));
                        return groups;
                    }
                } catch (Exception e) {
                    LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
                } finally {
                    cursor.close();
                }
        } catch (Exception e) {
            LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
        }
        return null;
    }

    /**
     * Returns the titles of the groups a contact belongs to. It first reads the contact's
     * group-membership data rows, whose DATA1 column holds the group row id, then resolves those
     * ids to titles through the private overload. It returns null when the contact has no
     * memberships or a query fails.
     */
    public static List<String> getContactGroups(Context context, long id) {
        try {
            Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA1}, String.format("%s=? AND %s=?", ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE), new String[]{Long.toString(id), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
            if (cursor != null)
                try {
                    if (cursor.getCount() != 0) {
                        List<Long> groupsIds = new ArrayList<Long>();
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                            groupsIds.add(cursor.getLong(0));
                        return getContactGroups(context, groupsIds);
                    }
                } catch (Exception e) {
                    LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
                } finally {
                    cursor.close();
                }
        } catch (Exception e) {
            LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
        }
        return null;
    }

    /**
     * Returns the contact's phone numbers ordered by display name, leaving out null or empty
     * values. It returns null when the contact has no phone rows. If rows exist but every number
     * is empty, it returns an empty list instead.
     */
    public static List<String> getContactPhoneNumbers(Context context, long id) {
        try {
            Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER}, String.format("%s=?", Phone.CONTACT_ID), new String[]{Long.toString(id)}, String.format("%s ASC", Phone.DISPLAY_NAME));
            if (cursor != null)
                try {
                    if (cursor.getCount() != 0) {
                        List<String> phoneNumbers = new ArrayList<String>();
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            String number = cursor.getString(0);
                            if (number != null && !number.isEmpty()) phoneNumbers.add(number);
                        }
                        return phoneNumbers;
                    }
                } catch (Exception e) {
                    LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
                } finally {
                    cursor.close();
                }
        } catch (Exception e) {
            LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
        }
        return null;
    }

    /**
     * Finds the contact id of the first raw contact that is not deleted and whose SOURCE_ID equals
     * `id`. It is the reverse of `getContactImmutableIdByLocalId`. A null or empty id, no match,
     * or a failure gives `ID_ERROR`.
     */
    public static long getLocalContactIdByImmutableId(Context context, String id) {
        if (id != null && !id.isEmpty())
            try {
                Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID}, String.format("%s=0 AND %s=?", RawContacts.DELETED, RawContacts.SOURCE_ID), new String[]{id}, null);
                if (cursor != null)
                    try {
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            return cursor.getLong(0);
                        }
                    } catch (Exception e) {
                        LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
                    } finally {
                        cursor.close();
                    }
            } catch (Exception e) {
                LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
            }
        return ID_ERROR;
    }

    /**
     * Returns the first non-empty SOURCE_ID among the contact's raw contacts, since a contact can
     * have several raw contacts and some carry no source id. A negative id, such as `ID_ERROR`,
     * returns null without querying.
     */
    public static String getContactImmutableIdByLocalId(Context context, long id) {
        try {
            if (id >= 0) {
                Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts.SOURCE_ID}, String.format("%s=?", RawContacts.CONTACT_ID), new String[]{Long.toString(id)}, null);
                if (cursor != null)
                    try {
                        // On an empty cursor `isAfterLast` is already true after `moveToFirst`, so
                        // the loop body never runs and the method falls through to null.
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            String accountId = cursor.getString(0);
                            if (accountId != null && !accountId.isEmpty()) return accountId;
                        }
                    } catch (Exception e) {
                        LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
                    } finally {
                        cursor.close();
                    }
            }
        } catch (Exception e) {
            LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
        }
        return null;
    }

    /**
     * Chains number to contact id to source id. An unknown number yields `ID_ERROR`, which the id
     * check in the callee turns into null.
     */
    public static String getContactImmutableIdByPhoneNumber(Context context, String phoneNumber) {
        if (phoneNumber != null && !phoneNumber.isEmpty())
            return getContactImmutableIdByLocalId(context, getContactIdentifier(context, phoneNumber));
        return null;
    }

    /**
     * Opens the URI read-only and decodes its stream into a bitmap. The nested finally blocks
     * close the stream before the descriptor. It returns null when the resource can't be opened,
     * or when decoding fails or yields nothing.
     */
    private static Bitmap getBitmapFromUri(Context context, Uri uri) {
        try {
            AssetFileDescriptor fileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (fileDescriptor != null)
                try {
                    InputStream is = fileDescriptor.createInputStream();
                    if (is != null)
                        try {
                            return BitmapFactory.decodeStream(is);
                        } catch (Exception e) {
                            LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
                        } finally {
                            is.close();
                        }
                } catch (Exception e) {
                    LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
                } finally {
                    fileDescriptor.close();
                }
        } catch (Exception e) {
            LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
        }
        return null;
    }

    /**
     * Reads the PHOTO blob from the contact's photo sub-directory and decodes it in memory. A
     * negative id, no photo row, or a null or zero-length blob returns null.
     */
    public static Bitmap getContactPhotoThumbnail(Context context, long id) {
        try {
            if (id >= 0) {
                Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY), new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
                if (cursor != null)
                    try {
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            byte[] data = cursor.getBlob(0);
                            if (data != null)
                                if (data.length != 0) {
                                    ByteArrayInputStream is = new ByteArrayInputStream(data);
                                    if (is != null)
                                        try {
                                            return BitmapFactory.decodeStream(is);
                                        } catch (Exception e) {
                                            LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
                                        } finally {
                                            is.close();
                                        }
                                }
                        }
                    } catch (Exception e) {
                        LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
                    } finally {
                        cursor.close();
                    }
            }
        } catch (Exception e) {
            LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
        }
        return null;
    }

    /**
     * Builds the contact's display-photo URI and reads it through a file descriptor via
     * `getBitmapFromUri`. The result is null when the contact has no display photo or the id is
     * negative.
     */
    public static Bitmap getContactPhotoLarge(Context context, long id) {
        if (id >= 0)
            try {
                Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                if (uri != null)
                    return getBitmapFromUri(context, uri);
            } catch (Exception e) {
                LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
            }
        return null;
    }

    /**
     * Returns the DISPLAY_NAME of the contact row with this `_ID`, or null when the id is
     * negative, the row is missing or the query fails.
     */
    public static String getContactName(Context context, long id) {
        try {
            if (id >= 0) {
                Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, String.format("%s=?", ContactsContract.Contacts._ID), new String[]{Long.toString(id)}, null);
                if (cursor != null)
                    try {
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            return cursor.getString(0);
                        }
                    } catch (Exception e) {
                        LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
                    } finally {
                        cursor.close();
                    }
            }
        } catch (Exception e) {
            LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
        }
        return null;
    }

    /**
     * Maps the type code of the first phone-lookup match to a localized string resource. For
     * example, TYPE_MOBILE returns the `phone_type_mobile` string.
     */
    public static String getPhoneNumberLabel(Context context, String phoneNumber) {
        if (phoneNumber != null && !phoneNumber.isEmpty())
            try {
                Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                Cursor cursor = context.getContentResolver().query(uri, new String[]{PhoneLookup.TYPE, PhoneLookup.LABEL}, null, null, null);
                if (cursor != null)
                    try {
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            switch (cursor.getInt(0)) {
                                case Phone.TYPE_ASSISTANT:
                                    return context.getString(R.string.phone_type_assistant);
                                case Phone.TYPE_CALLBACK:
                                    return context.getString(R.string.phone_type_callback);
                                case Phone.TYPE_CAR:
                                    return context.getString(R.string.phone_type_car);
                                case Phone.TYPE_COMPANY_MAIN:
                                    return context.getString(R.string.phone_type_company_main);
                                case Phone.TYPE_FAX_HOME:
                                    return context.getString(R.string.phone_type_fax_home);
                                case Phone.TYPE_FAX_WORK:
                                    return context.getString(R.string.phone_type_fax_work);
                                case Phone.TYPE_HOME:
                                    return context.getString(R.string.phone_type_home);
                                case Phone.TYPE_ISDN:
                                    return context.getString(R.string.phone_type_isdn);
                                case Phone.TYPE_MAIN:
                                    return context.getString(R.string.phone_type_main);
                                case Phone.TYPE_MMS:
                                    return context.getString(R.string.phone_type_mms);
                                case Phone.TYPE_MOBILE:
                                    return context.getString(R.string.phone_type_mobile);
                                case Phone.TYPE_OTHER:
                                    return context.getString(R.string.phone_type_other);
                                case Phone.TYPE_OTHER_FAX:
                                    return context.getString(R.string.phone_type_other_fax);
                                case Phone.TYPE_PAGER:
                                    return context.getString(R.string.phone_type_pager);
                                case Phone.TYPE_RADIO:
                                    return context.getString(R.string.phone_type_radio);
                                case Phone.TYPE_TELEX:
                                    return context.getString(R.string.phone_type_telex);
                                case Phone.TYPE_TTY_TDD:
                                    return context.getString(R.string.phone_type_tty_tdd);
                                case Phone.TYPE_WORK:
                                    return context.getString(R.string.phone_type_work);
                                case Phone.TYPE_WORK_MOBILE:
                                    return context.getString(R.string.phone_type_work_mobile);
                                case Phone.TYPE_WORK_PAGER:
                                    return context.getString(R.string.phone_type_work_pager);
                                // Custom types carry their own text in the LABEL column, read from
                                // the second projected column. That value can be null if the row
                                // stores none.
                                case Phone.TYPE_CUSTOM:
                                    return cursor.getString(1);
                            }
                            // Any type code not listed above falls back to the "other" label, so a
                            // matched number always gets a string here.
                            return context.getString(R.string.phone_type_other);
                        }
                    } catch (Exception e) {
                        LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
                    } finally {
                        cursor.close();
                    }
            } catch (Exception e) {
                LogUtilities.show(DeviceContactsDatabaseDriver.class, e);
            }
        return null;
    }


    /**
     * Opens the contact's view screen with an ACTION_VIEW intent on the contact URI. Unlike the
     * other methods, it catches nothing, so an exception from `startActivity` reaches the caller.
     */
    public static void showContactDetails(Activity activity, long contactId){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
        activity.startActivity(intent);
    }
}
