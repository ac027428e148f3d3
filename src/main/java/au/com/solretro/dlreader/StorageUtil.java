package au.com.solretro.dlreader;

import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the book, temp, thumbnail and Adobe folder locations on external storage once, at
 * construction; folders are only created by the make methods.
 */
public class StorageUtil {
	//Digital Editions Folder name on the SDCard
	public static final String DIGITAL_EDITIONS_FOLDER = "solretro_books";
	public static final String DIGITAL_EDITIONS_TEMP_FOLDER = ".tmp";
	private URI sdcard;
	
	private File digitalEditionsDirectory = null;
	private File thumbnailsDirectory = null;
	
	private boolean sdcardIsWritable = false;
	private URI digitalEditions;
	private URI tempDownloadLocation;
	private URI adobeDigitalEditions;
	private URI thumbnails;
	
	/**
	 * Constructor.
	 *  Initialise the values.
	 */
	public StorageUtil(){
		//Check for values of external storage state and set the flags accordingly. 
		updateExternalStorageState();
		try {
			// File.toURI of an existing directory ends with "/", so folder names are appended
			// straight on; every URI built here ends with "/" so later appends stay inside it.
			digitalEditions = new URI(sdcard.toString() + DIGITAL_EDITIONS_FOLDER + "/");
			tempDownloadLocation = new URI(digitalEditions + DIGITAL_EDITIONS_TEMP_FOLDER +"/");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		try {
			adobeDigitalEditions = new URI(sdcard.toString() + ".adobe-digital-editions/");
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		try {
			// Builds on digitalEditions, so this block must stay after the first one.
			thumbnails = new URI(digitalEditions.toString() + "thumbnails" + "/");			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Make MD5 hash from a string.
	 * @param passedString string to hash
	 * @return hex digest, or the passed string if MD5 is unavailable
	 */
	public static String MD5(String passedString){
		String md5Hash = "";
		MessageDigest messageDigest;
		
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return passedString;
		}
		
		messageDigest.update(passedString.getBytes(), 0, passedString.length());
		// Signum 1 reads the digest as non-negative; leading zero hex digits are not kept, so the
		// result can be shorter than 32 characters.
		md5Hash = new BigInteger(1,messageDigest.digest()).toString(16);
		
		return md5Hash;
	}//end of MD5.
	
	/**
	 * Return true if the SDCard is writable.
	 */
	public boolean isWritable(){
		return sdcardIsWritable;
	}
	
	/**
	 * Method to check SDCard State.
	 * 
	 */
	private void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		// Sets sdcard, which the constructor reads right after this call, so this method must run
		// first.
		sdcard = Environment.getExternalStorageDirectory().toURI();
		String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		// Only MEDIA_MOUNTED counts as writable; read-only and every other state give false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			sdcardIsWritable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			sdcardIsWritable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			sdcardIsWritable = false;
		}
	}
	
	/**
	 * Attempts creation on every call, so the returned File exists unless creation failed.
	 */
	public File getDigitalEditionsFolder(){
		makeDigitalEditionsFolder();
		return digitalEditionsDirectory;
	}
	
	public URI getDigitalEditionsUri(){
		return digitalEditions;
	}
	
	public File getThumbnailsFolder(){
		makeThumbnailsFolder();
		return thumbnailsDirectory;
	}
	
	/**
	 * Create the DigitalEditions Folder.
	 * @return false if exists before creation.
	 */
	public boolean makeDigitalEditionsFolder(){
		// Returns true only when this call created the main folder; the temp folder is attempted
		// on every call and its result is ignored.
		boolean success = false;
		digitalEditionsDirectory = new File(digitalEditions);
		if(!digitalEditionsDirectory.exists()){
			success = makeDirectory(digitalEditions);
		}
	
		//Create Temporary folder for Digital Editions.
		makeDirectory(tempDownloadLocation);
		return success;
	}
	
	/**
	 * Create Adobe Digital Editions Folder.
	 * @return false if exists before creation.
	 */
	public boolean makeAdobeDigitalEditionsFolder(){
		boolean success = false;
		File tempDirectory = new File(adobeDigitalEditions);
		if(!tempDirectory.exists()){
			success = makeDirectory(adobeDigitalEditions);
		}
		return success;
	}
	
	/**
	 * Create Thumbnails Folder.
	 * @return false if exists before creation.
	 */
	public boolean makeThumbnailsFolder(){
		boolean success = false;
		thumbnailsDirectory = new File(thumbnails);
		if(!thumbnailsDirectory.exists()){
			success = makeDirectory(thumbnails);	
		}
		return success;
	}
	
	/**
	 * Create a directory on the SD Card.
	 * @param directoryName name of the Directory to Create.
	 * @return false on failure or if it already exists.
	 */
	private boolean makeDirectory(URI directoryName){
		boolean success = false;
		
		File tempDirectory = new File(directoryName);
		if(!tempDirectory.exists()){
			// mkdirs also creates missing parents, so a whole folder chain is made in one call.
			success = tempDirectory.mkdirs();
		}
		return success;
	}

}
