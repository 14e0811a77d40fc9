/*
 * Reads one contact from the Android contacts provider and copies its values into a form record.
 * The constructor takes the contact id from the URI's last path segment and runs five queries
 * keyed by that id. They cover the name row, every email, phone and postal row, and the
 * organization row, and the results are kept in fields. fillRecord then walks a field group and
 * writes into the record the value that each field's contactFieldId selects. Phone and address
 * lookups prefer a row marked primary over other rows of the same type, and the static
 * loadContactPhoto supplies the picture that fillRecord saves as a JPEG file.
 */
package com.talsarex.android.majorforms.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.AppFieldGroup;
import com.talsarex.android.majorforms.record.Record;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactInfo {
    
    public static AppFieldGroup lastRequestGroup;
    /**
     * One email row of the contact; type holds the provider's Email.TYPE value, and the lookups
     * below treat isPrimary equal to 1 as the primary row.
     */
    public static class EmailInfo {
        public String email;
        public int type;
        public int isPrimary;
    }
    
    public static class PhoneInfo {
        public String phone;
        public int type;
        public int isPrimary;
    }
    
    /**
     * One postal address row, keeping only the provider's formatted text with its type and primary
     * flag.
     */
    public static class AddressInfo {
        public String formattedAddress;
        public int type;
        public int isPrimary;
    }
    
    /**
     * Filled by the constructor in cursor order and left empty when the contact has no rows of
     * that kind; the lookups below return the first match in this order.
     */
    public ArrayList<EmailInfo> emails = new ArrayList<EmailInfo>();
    public ArrayList<PhoneInfo> phones = new ArrayList<PhoneInfo>();
    public ArrayList<AddressInfo> addresses = new ArrayList<AddressInfo>();
    public String lastName;
    public String middleName;
    public String firstName;
    /**
     * Holds the PREFIX column of the structured name row and is written by code 1003 in
     * fillRecord.
     */
    private String initials;
    private String organization;
    /**
     * PHOTO_ID read as text from the name row; null when there is no name row or no photo, and
     * parsed as a long when code 1008 is filled.
     */
    private String photoId;
    /**
     * Used for every provider query, both in the constructor and later in fillRecord, so it must
     * stay usable for the object's lifetime.
     */
    private final Context context;
    private String id;
    private String displayName;
    
    public ContactInfo(Uri contactUri, Context context) {
      this.context = context;
      // For a URI ending in ".../contacts/42" this gives "42", which every query passes as its
      // selection argument.
      id = contactUri.getLastPathSegment();
      retriveName();
      retriveEmails();
      retrivePhones();
      retriveAddresses();
      retriveOrganization();
   }
    
    /**
     * Only the first structured-name row is read; when the contact has none, every name field and
     * photoId stay null.
     */
    private void retriveName() {
      String selection = ContactsContract.Data.CONTACT_ID + "=?" + " AND "
          + ContactsContract.Data.MIMETYPE + " = ?";
      String[] selectionArgs = new String[] { id,
          ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
      Cursor cursor = context.getContentResolver().query(
                   ContactsContract.Data.CONTENT_URI, null, selection,
                   selectionArgs, null);
      try {    
         if (cursor.moveToFirst()) {
            displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            middleName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
            initials = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
            photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));            
         }
      } finally {
         cursor.close();
      }
   }

   /**
    * Same query shape as retriveName but with the organization MIME type; only the COMPANY of the
    * first such row is kept.
    */
   private void retriveOrganization() {
      String selection = ContactsContract.Data.CONTACT_ID + "=?" + " AND "
          + ContactsContract.Data.MIMETYPE + " = ?";
      String[] selectionArgs = new String[] { id,
          ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
      Cursor cursor = context.getContentResolver().query(
                   ContactsContract.Data.CONTENT_URI, null, selection,
                   selectionArgs, null);
      try {
         if (cursor.moveToFirst()) {    
            organization = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
         }
      } finally {
         cursor.close();
      }
   }

   /**
    * moveToFirst reads the first row before the do/while advances, so every matching row is
    * appended exactly once and an empty result adds nothing. Phones and addresses use the same
    * pattern.
    */
   private void retriveEmails() {
      String select = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?";
      Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, select, new String[] { id }, null);
      try {
         if (cursor.moveToFirst()) {
            do {
               EmailInfo emailInfo = new EmailInfo();
               emailInfo.email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
               emailInfo.type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
               emailInfo.isPrimary = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.IS_PRIMARY));
               emails.add(emailInfo);
            } while (cursor.moveToNext());
         }
      } finally {
         cursor.close();
      }
   }  

    private void retrivePhones() {
        String select = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, select,new String[] { id }, null);
        try {
           if (cursor.moveToFirst()) {
              do {
                 PhoneInfo phoneInfo = new PhoneInfo();
                 phoneInfo.phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                 phoneInfo.type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                 phoneInfo.isPrimary = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY));
                 phones.add(phoneInfo);
              } while (cursor.moveToNext());
           }
        } finally   {
           cursor.close();
        }
     }
    
   private void retriveAddresses() {
      String select = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=?";
      Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, select,new String[] { id }, null);
      try {
         if (cursor.moveToFirst()) {
            do {
               AddressInfo addressInfo = new AddressInfo();
               addressInfo.formattedAddress = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
               addressInfo.type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
               addressInfo.isPrimary = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY));
               addresses.add(addressInfo);
            } while (cursor.moveToNext());
         }
      } finally   {
         cursor.close();
      }
   }
   
   /**
    * The first pass returns the first email flagged primary. The second loop returns on its first
    * turn, so with no flagged row the first email wins, and an empty list gives null.
    */
   private String getPrimaryEmail() {
      for(EmailInfo emailInfo: emails)
         if (emailInfo.isPrimary==1)
            return emailInfo.email;
      for(EmailInfo emailInfo: emails)
         return emailInfo.email;
      return null;
   }
   /**
    * Same two passes as getPrimaryEmail, over the phone rows.
    */
   private String getPrimaryPhone() {
      for(PhoneInfo phoneInfo: phones)
         if (phoneInfo.isPrimary==1)
            return phoneInfo.phone;
      for(PhoneInfo phoneInfo: phones)
         return phoneInfo.phone;
      return null;
   }
   /**
    * Prefers a primary row of the requested type, then any row of that type. With rows (work, not
    * primary, "A") and (work, primary, "B"), TYPE_WORK gives "B"; if neither were primary it gives
    * "A"; with no work row it gives null.
    */
   private String getPhone(int type) {
      for(PhoneInfo phoneInfo: phones)
         if (phoneInfo.type==type && phoneInfo.isPrimary==1)
            return phoneInfo.phone;
      for(PhoneInfo phoneInfo: phones)
         if (phoneInfo.type==type)
            return phoneInfo.phone;      
      return null;
   }
   /**
    * Same two-pass choice as getPhone, returning the formatted address text.
    */
   private String getAddress(int type) {
      for(AddressInfo addressInfo: addresses)
         if (addressInfo.type==type && addressInfo.isPrimary==1)
            return addressInfo.formattedAddress;
      for(AddressInfo addressInfo: addresses)
         if (addressInfo.type==type)
            return addressInfo.formattedAddress;      
      return null;
   }
   
   /**
    * A null group leaves the record untouched, and fields without a contactFieldId or with codes
    * outside 1000 to 1015 are skipped. Each text case writes its value even when it is null, so a
    * missing contact value goes into the field as null.
    */
   public void fillRecord(Record record, AppFieldGroup group) {
      if (group==null)
         return;
      // Each field's contactFieldId selects which contact value it receives
      for(AppField f: group.fields)
         if (f.contactFieldId != null)
              switch (f.contactFieldId) {
                   case 1000:{
                      record.setString(f,firstName);
                   }break;
                   case 1001:{  
                      record.setString(f, lastName);
                   }break;
                   case 1002:{
                      record.setString(f, middleName );
                   }break;
                   case 1003:{
                      record.setString(f, initials);
                   }break;
                   case 1004:{
                      record.setString(f, getPrimaryEmail());
                   }break;
                   // Codes 1005 to 1007, 1011, 1012 and 1014 differ only in the phone type passed
                   // to getPhone; 1006 and 1014 both read the work number.
                   case 1005:{
                      record.setString(f, getPhone(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
                   }break;
                   case 1006:{
                      record.setString(f, getPhone(ContactsContract.CommonDataKinds.Phone.TYPE_WORK));
                   }break;
                   case 1007:{
                      record.setString(f, getPhone(ContactsContract.CommonDataKinds.Phone.TYPE_HOME));
                   }break;
                   case 1008:{
                         // Any failure here is logged and leaves the field unchanged, for example
                         // a null photoId making Long.parseLong throw, or newPhotoFile returning
                         // null when no storage is available.
                         try {
                              Bitmap bitmap = loadContactPhoto(context.getContentResolver(), Long.parseLong(id), Long.parseLong(photoId));
                               if (bitmap!=null) {
                                  File file = MainActivity.imageManager.newPhotoFile(context);
                                  FileOutputStream out = new FileOutputStream(file);
                                  bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                                  // The stream is closed before the record is updated, so the
                                  // stored path points to a complete JPEG written at quality 85.
                                  out.close();
                                  // Clearing first makes the new photo path the field's only value
                                  // instead of adding it to earlier ones.
                                  record.clearField(f);
                                  record.addString(f, file.getPath());
                                }
                         } catch (Throwable e) {
                              Log.e("", "Error", e);
                         }
                   }break;
                   case 1009:{
                      record.setString(f, organization);
                   }break;
                   case 1010:{
                      record.setString(f, getAddress(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK));
                   }break;
                   case 1011:{
                      record.setString(f, getPhone(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK));
                   }break;
                   case 1012:{
                      record.setString(f, getPhone(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME));
                   }break;
                   case 1013:{
                      record.setString(f, getAddress(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME));
                   }break;
                   case 1014:{
                      record.setString(f, getPhone(ContactsContract.CommonDataKinds.Phone.TYPE_WORK));
                   }break;
                   case 1015:{
                      record.setString(f, displayName);
                   }break;
              }
    }
    
    /**
     * Tries the contact's photo stream first and returns its decoded bitmap, which may be null if
     * the data cannot be decoded. Only when no stream exists does it read the PHOTO blob of the
     * Data row whose id is photo_id; with no row or no blob it returns null.
     */
    public static Bitmap loadContactPhoto(ContentResolver cr, long id, long photo_id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input != null) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            try {
                // A failure while closing the stream is ignored because the bitmap has already
                // been decoded.
                input.close();
            } catch (IOException e) {
            }
            return bitmap;
        } else {
            byte[] photoBytes = null;
            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photo_id);
            Cursor c = cr.query(photoUri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
            try {
                if (c.moveToFirst()){
                    photoBytes = c.getBlob(0);
                }
            } catch (Exception e) { e.printStackTrace();
            } finally{
                c.close();
            }
            if (photoBytes != null)
                return BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            else
                return null;
        }
    }
 }
