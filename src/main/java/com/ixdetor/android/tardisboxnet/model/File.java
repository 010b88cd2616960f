/*
 * Holds one cloud entry, either a folder or a file, by reading a JSON object field by field into
 * protected fields. It also keeps the JSON text it came from, which toString and getRowData
 * return. Both JSON constructors go through parseObject. The Parcel constructor and writeToParcel
 * copy the fields in one fixed order, so an instance can be passed between Android components
 * through CREATOR. An entry counts as a folder only when directoryName is non-empty, and getName,
 * getId and sortFoldersUp all branch on that test. The remaining helpers derive a media check, an
 * image check, a streaming URL and a sharing payload from the parsed fields.
 */
package com.ixdetor.android.tardisboxnet.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is protected and has a plain getter and setter. Setters change only their own field.
 */
public class File implements Parcelable {
    /**
     * The JSON text the object was built from. parseObject does not read it, and only setRowData
     * changes it after construction, so once other setters run it no longer matches the fields.
     */
    protected String rowData;
    /**
     * Not read from JSON. It is assigned only by setDbid or by unparcelling, and is 0 until then.
     */
    protected int dbid;
    protected JSONArray tags;
    protected String API;
    protected String dataType;
    protected String directoryId;
    protected String parentDirectory;
    /**
     * Set to -1 by parseObject when the key is missing or not numeric. It stays 0 for an instance
     * made with the no-argument constructor or from text that failed to parse.
     */
    protected int superDirectory;
    /**
     * parseObject never fills this field; only setDirectoryPath assigns it.
     */
    protected String directoryPath;
    protected String userCoreId;
    protected boolean toplevel;
    /**
     * Whether this is empty alone decides isFolder and isFile.
     */
    protected String directoryName;
    protected String directorySize;
    protected String canBeDeleted;
    protected String enterpriseUUID;
    protected boolean isEnterprise;
    protected String categoryName;
    protected String categoryId;
    protected String subCategoryName;
    protected String subCategoryId;
    protected String creationDate;
    protected String hashtag;
    protected String description;
    protected String ownerUUID;
    protected String fileId;
    protected String fileURL;
    protected String UUID;
    protected String fileUUID;
    protected String filePATH;
    protected boolean isStreaming;
    protected boolean hasThumbnail;
    protected String thumbPath;
    protected String thumbPath180;
    protected String previewFilePath;
    protected boolean hasPreviewFile;
    protected String originalName;
    protected String extension;
    protected String fileName;
    protected String fileSize;
    /**
     * Mirrors the JSON key public, which cannot be used as a Java field name because it is a
     * keyword.
     */
    protected boolean publicc;
    protected boolean shared;
    protected boolean sharedGroup;
    protected String encType;
    protected String sharedFileUUID;
    protected boolean isConverted;
    protected String fileType;
    protected boolean hasMetadata;
    protected String media_description;
    protected String media_location;
    protected String media_cover;
    protected String publicURL;
    protected String artist;
    protected String album;
    protected String media_title;
    protected String genre;
    protected String size;
    /**
     * NaN after parsing when the key is missing or not numeric, because optDouble without a
     * fallback returns NaN.
     */
    protected double duration;
    /**
     * 0 after parsing when the key is missing.
     */
    protected long dateInMilis;
    protected boolean isThirdPartyFile;

    /**
     * Leaves every field at its Java default, including a null rowData, so callers can fill the
     * object through setters.
     */
    public File() {
        super();
    }

    /**
     * If the text is not valid JSON, the exception is printed and swallowed. rowData is still set,
     * but every other field keeps its Java default: string getters return null instead of empty
     * strings, and superDirectory is 0 rather than -1.
     */
    public File(String data) {
        rowData = data;
        try {
            parseObject(new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * rowData holds the object's own serialization, so toString returns JSON equivalent to the
     * input rather than the caller's original formatting.
     */
    public File(JSONObject json) {
        rowData = json.toString();
        parseObject(json);
    }

    /**
     * Reads every key with the opt methods, so a missing key never throws. Absent strings become
     * empty strings, booleans false, superDirectory -1, dateInMilis 0 and duration NaN. A value of
     * the wrong type is coerced where the library allows it; otherwise the fallback is used. Keys
     * not named here are ignored.
     */
    protected void parseObject(JSONObject json) {
        // optJSONArray returns null when tags is missing or is not an array, so getTags can return
        // null.
        tags = json.optJSONArray("tags");
        API = json.optString("API");
        dataType = json.optString("dataType");
        directoryId = json.optString("directoryId");
        parentDirectory = json.optString("parentDirectory");
        superDirectory = json.optInt("superDirectory", -1);
        userCoreId = json.optString("userCoreId");
        toplevel = json.optBoolean("toplevel", false);
        directoryName = json.optString("directoryName");
        directorySize = json.optString("directorySize");
        canBeDeleted = json.optString("canBeDeleted");

        dataType = json.optString("dataType");
        enterpriseUUID = json.optString("enterpriseUUID");
        isEnterprise = json.optBoolean("isEnterprise", false);
        enterpriseUUID = json.optString("enterpriseUUID");
        categoryName = json.optString("categoryName");
        categoryId = json.optString("categoryId");
        subCategoryName = json.optString("subCategoryName");
        subCategoryId = json.optString("subCategoryId");
        creationDate = json.optString("creationDate");
        description = json.optString("description");
        hashtag = json.optString("hashtag");
        ownerUUID = json.optString("ownerUUID");
        fileId = json.optString("fileId");
        fileURL = json.optString("fileURL");
        filePATH = json.optString("filePATH");
        UUID = json.optString("UUID");
        fileUUID = json.optString("fileUUID");
        isStreaming = json.optBoolean("isStreaming", false);
        hasThumbnail = json.optBoolean("hasThumbnail", false);
        thumbPath = json.optString("thumbPath");
        thumbPath180 = json.optString("thumbPath180");
        previewFilePath = json.optString("previewFilePath");
        hasPreviewFile = json.optBoolean("hasPreviewFile", false);
        originalName = json.optString("originalName");
        extension = json.optString("extension");
        fileName = json.optString("fileName");
        encType = json.optString("encType");
        fileSize = json.optString("fileSize");
        publicc = json.optBoolean("public", false);
        shared = json.optBoolean("shared", false);
        sharedGroup = json.optBoolean("sharedGroup", false);
        isConverted = json.optBoolean("isConverted", false);
        fileType = json.optString("fileType");
        dateInMilis = json.optLong("dateInMilis");
        // No fallback is given here, but optBoolean still yields false for a missing key, the same
        // as the explicit fallbacks above.
        isThirdPartyFile = json.optBoolean("isThirdPartyFile");

        hasMetadata = json.optBoolean("hasMetadata", false);
        media_description = json.optString("media_description");
        media_location = json.optString("media_location");
        media_cover = json.optString("media_cover");
        publicURL = json.optString("publicURL");
        artist = json.optString("artist");
        album = json.optString("album");
        media_title = json.optString("media_title");
        genre = json.optString("genre");
        size = json.optString("size");
        duration = json.optDouble("duration");
        sharedFileUUID = json.optString("sharedFileUUID");
    }

    /////////////////////////////////
    // Getters and Setters
    /////////////////////////////////

    public String getRowData() {
        return rowData;
    }

    /**
     * Apart from construction and unparcelling, this is the only way to change the text that
     * toString returns.
     */
    public void setRowData(String rowData) {
        this.rowData = rowData;
    }

    public JSONArray getTags() {
        return tags;
    }

    public void setTags(JSONArray tags) {
        this.tags = tags;
    }

    public String getAPI() {
        return API;
    }

    public void setAPI(String API) {
        this.API = API;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }

    public String getParentDirectory() {
        return parentDirectory;
    }

    public void setParentDirectory(String parentDirectory) {
        this.parentDirectory = parentDirectory;
    }

    public int getSuperDirectory() {
        return superDirectory;
    }

    public void setSuperDirectory(int superDirectory) {
        this.superDirectory = superDirectory;
    }

    public String getUserCoreId() {
        return userCoreId;
    }

    public void setUserCoreId(String userCoreId) {
        this.userCoreId = userCoreId;
    }

    public boolean isToplevel() {
        return toplevel;
    }

    public void setToplevel(boolean toplevel) {
        this.toplevel = toplevel;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    /**
     * An entry parsed without a directoryName key gets an empty string and so counts as a file.
     * For example, directoryName "Docs" makes isFolder true and isFile false.
     */
    public boolean isFolder() {
        return directoryName != null && directoryName.length() > 0;
    }

    /**
     * The exact complement of isFolder, so every instance is either a folder or a file, never
     * both.
     */
    public boolean isFile() {
        return directoryName == null || directoryName.length() <= 0;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public String getDirectorySize() {
        return directorySize;
    }

    public void setDirectorySize(String directorySize) {
        this.directorySize = directorySize;
    }

    public String getCanBeDeleted() {
        return canBeDeleted;
    }

    public void setCanBeDeleted(String canBeDeleted) {
        this.canBeDeleted = canBeDeleted;
    }

    public String getEnterpriseUUID() {
        return enterpriseUUID;
    }

    public void setEnterpriseUUID(String enterpriseUUID) {
        this.enterpriseUUID = enterpriseUUID;
    }

    public boolean isEnterprise() {
        return isEnterprise;
    }

    public void setIsEnterprise(boolean isEnterprise) {
        this.isEnterprise = isEnterprise;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getSubCategoryName() {
        return subCategoryName;
    }

    public void setSubCategoryName(String subCategoryName) {
        this.subCategoryName = subCategoryName;
    }

    public String getSubCategoryId() {
        return subCategoryId;
    }

    public void setSubCategoryId(String subCategoryId) {
        this.subCategoryId = subCategoryId;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Returns the stored JSON text. This is null for instances made with the no-argument
        // constructor until setRowData is called.
        return rowData;
    }

    public String getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(String ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileURL() {
        return fileURL;
    }

    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getFileUUID() {
        return fileUUID;
    }

    public void setFileUUID(String fileUUID) {
        this.fileUUID = fileUUID;
    }

    public String getFilePATH() {
        return filePATH;
    }

    public void setFilePATH(String filePATH) {
        this.filePATH = filePATH;
    }

    public boolean isStreaming() {
        return isStreaming;
    }

    public void setIsStreaming(boolean isStreaming) {
        this.isStreaming = isStreaming;
    }

    public boolean isHasThumbnail() {
        return hasThumbnail;
    }

    public void setHasThumbnail(boolean hasThumbnail) {
        this.hasThumbnail = hasThumbnail;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getThumbPath180() {
        return thumbPath180;
    }

    public void setThumbPath180(String thumbPath180) {
        this.thumbPath180 = thumbPath180;
    }

    public String getPreviewFilePath() {
        return previewFilePath;
    }

    public void setPreviewFilePath(String previewFilePath) {
        this.previewFilePath = previewFilePath;
    }

    public boolean isHasPreviewFile() {
        return hasPreviewFile;
    }

    public void setHasPreviewFile(boolean hasPreviewFile) {
        this.hasPreviewFile = hasPreviewFile;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isPublicc() {
        return publicc;
    }

    public void setPublicc(boolean publicc) {
        this.publicc = publicc;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isSharedGroup() {
        return sharedGroup;
    }

    public void setSharedGroup(boolean sharedGroup) {
        this.sharedGroup = sharedGroup;
    }

    public String getEncType() {
        return encType;
    }

    public void setEncType(String encType) {
        this.encType = encType;
    }

    public boolean isConverted() {
        return isConverted;
    }

    public void setIsConverted(boolean isConverted) {
        this.isConverted = isConverted;
    }

    public boolean isHasMetadata() {
        return hasMetadata;
    }

    public void setHasMetadata(boolean hasMetadata) {
        this.hasMetadata = hasMetadata;
    }

    public String getMedia_description() {
        return media_description;
    }

    public void setMedia_description(String media_description) {
        this.media_description = media_description;
    }

    public String getMedia_location() {
        return media_location;
    }

    public void setMedia_location(String media_location) {
        this.media_location = media_location;
    }

    public String getMedia_cover() {
        return media_cover;
    }

    public void setMedia_cover(String media_cover) {
        this.media_cover = media_cover;
    }

    public String getPublicURL() {
        return publicURL;
    }

    public void setPublicURL(String publicURL) {
        this.publicURL = publicURL;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getMedia_title() {
        return media_title;
    }

    public void setMedia_title(String media_title) {
        this.media_title = media_title;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }


    public void setDbid(int dbid) {
        this.dbid = dbid;
    }

    public int getDbid() {
        return dbid;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileType() {
        return fileType;
    }

    public boolean isMp3() {
        // The comparison ignores case, so "AUDIO/MPEG" matches. A null fileType gives false
        // because equalsIgnoreCase returns false for null.
        return "audio/mpeg".equalsIgnoreCase(fileType);
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDateInMilis(long dateInMilis) {
        this.dateInMilis = dateInMilis;
    }

    public long getDateInMilis() {
        return dateInMilis;
    }

    public boolean isThirdPartyFile() {
        return isThirdPartyFile;
    }

    public void setIsThirdPartyFile(boolean isThirdPartyFile) {
        this.isThirdPartyFile = isThirdPartyFile;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each value is written in the same order the Parcel constructor reads it. Adding,
        // removing or reordering a field here needs the identical change there, or every later
        // read picks up the wrong value. Booleans go out as one byte, 1 for true and 0 for false.
        dest.writeString(this.rowData);
        dest.writeInt(this.dbid);
        dest.writeString(this.API);
        dest.writeString(this.dataType);
        dest.writeString(this.directoryId);
        dest.writeString(this.parentDirectory);
        dest.writeInt(this.superDirectory);
        dest.writeString(this.userCoreId);
        dest.writeByte(this.toplevel ? (byte) 1 : (byte) 0);
        dest.writeString(this.directoryName);
        dest.writeString(this.directorySize);
        dest.writeString(this.canBeDeleted);
        dest.writeString(this.enterpriseUUID);
        dest.writeByte(this.isEnterprise ? (byte) 1 : (byte) 0);
        dest.writeString(this.categoryName);
        dest.writeString(this.categoryId);
        dest.writeString(this.subCategoryName);
        dest.writeString(this.subCategoryId);
        dest.writeString(this.creationDate);
        dest.writeString(this.hashtag);
        dest.writeString(this.description);
        dest.writeString(this.ownerUUID);
        dest.writeString(this.fileId);
        dest.writeString(this.fileURL);
        dest.writeString(this.UUID);
        dest.writeString(this.fileUUID);
        dest.writeString(this.filePATH);
        dest.writeByte(this.isStreaming ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasThumbnail ? (byte) 1 : (byte) 0);
        dest.writeString(this.thumbPath);
        dest.writeString(this.thumbPath180);
        dest.writeString(this.previewFilePath);
        dest.writeByte(this.hasPreviewFile ? (byte) 1 : (byte) 0);
        dest.writeString(this.originalName);
        dest.writeString(this.extension);
        dest.writeString(this.fileName);
        dest.writeString(this.fileSize);
        dest.writeByte(this.publicc ? (byte) 1 : (byte) 0);
        dest.writeByte(this.shared ? (byte) 1 : (byte) 0);
        dest.writeByte(this.sharedGroup ? (byte) 1 : (byte) 0);
        dest.writeString(this.encType);
        dest.writeByte(this.isConverted ? (byte) 1 : (byte) 0);
        dest.writeString(this.fileType);
        dest.writeByte(this.hasMetadata ? (byte) 1 : (byte) 0);
        dest.writeString(this.media_description);
        dest.writeString(this.media_location);
        dest.writeString(this.media_cover);
        dest.writeString(this.publicURL);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.media_title);
        dest.writeString(this.genre);
        dest.writeString(this.size);
        dest.writeDouble(this.duration);
        dest.writeLong(this.dateInMilis);
        dest.writeByte((byte) (isThirdPartyFile ? 1 : 0));
        dest.writeString(this.sharedFileUUID);
    }

    /**
     * Mirrors writeToParcel: it reads values back in exactly the written order and turns each flag
     * byte into true when it is non-zero. It does not call parseObject, so the restored fields
     * come from the parcel, not from rowData.
     */
    protected File(Parcel in) {
        this.rowData = in.readString();
        this.dbid = in.readInt();
        this.API = in.readString();
        this.dataType = in.readString();
        this.directoryId = in.readString();
        this.parentDirectory = in.readString();
        this.superDirectory = in.readInt();
        this.userCoreId = in.readString();
        this.toplevel = in.readByte() != 0;
        this.directoryName = in.readString();
        this.directorySize = in.readString();
        this.canBeDeleted = in.readString();
        this.enterpriseUUID = in.readString();
        this.isEnterprise = in.readByte() != 0;
        this.categoryName = in.readString();
        this.categoryId = in.readString();
        this.subCategoryName = in.readString();
        this.subCategoryId = in.readString();
        this.creationDate = in.readString();
        this.hashtag = in.readString();
        this.description = in.readString();
        this.ownerUUID = in.readString();
        this.fileId = in.readString();
        this.fileURL = in.readString();
        this.UUID = in.readString();
        this.fileUUID = in.readString();
        this.filePATH = in.readString();
        this.isStreaming = in.readByte() != 0;
        this.hasThumbnail = in.readByte() != 0;
        this.thumbPath = in.readString();
        this.thumbPath180 = in.readString();
        this.previewFilePath = in.readString();
        this.hasPreviewFile = in.readByte() != 0;
        this.originalName = in.readString();
        this.extension = in.readString();
        this.fileName = in.readString();
        this.fileSize = in.readString();
        this.publicc = in.readByte() != 0;
        this.shared = in.readByte() != 0;
        this.sharedGroup = in.readByte() != 0;
        this.encType = in.readString();
        this.isConverted = in.readByte() != 0;
        this.fileType = in.readString();
        this.hasMetadata = in.readByte() != 0;
        this.media_description = in.readString();
        this.media_location = in.readString();
        this.media_cover = in.readString();
        this.publicURL = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.media_title = in.readString();
        this.genre = in.readString();
        this.size = in.readString();
        this.duration = in.readDouble();
        this.dateInMilis = in.readLong();
        this.isThirdPartyFile = in.readByte() == 0 ? false : true;
        this.sharedFileUUID = in.readString();
    }

    /**
     * Lets Android rebuild File instances and File arrays when they are unparcelled, for example
     * from an Intent extra or a Bundle.
     */
    public static final Parcelable.Creator<File> CREATOR = new Parcelable.Creator<File>() {
        @Override
        public File createFromParcel(Parcel source) {
            return new File(source);
        }

        @Override
        public File[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, as the Creator contract
            // requires.
            return new File[size];
        }
    };

    public boolean isImageFile() {
        String name = getOriginalName();
        // Checks the lower-cased originalName against four image suffixes, so "Photo.JPG" counts
        // and "scan.tiff" does not. A null name returns false because the null test short-circuits
        // before any toLowerCase call.
        return getOriginalName() != null && (name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpeg") || name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".gif"));
    }

    public String getMediaSoundMp3StreamingUrl(String userUUID) {
        // Joins the host value, a fixed path, the caller's user UUID and this entry's UUID field
        // rather than fileUUID. With userUUID u1 and UUID f9, the result ends in
        // /files/streaming-file/u1/f9.
        return com.ixdetor.android.tardisboxnet.TardisNetworkClient.host("https://api.cloudstore.example") + "/files/streaming-file/" + userUUID + "/" + getUUID();
    }

    /**
    * This re sorts the files directory to have folders up at the say time alphebetically.
    * Then it sorts files alphebetically
    *
    **/
    public static void sortFoldersUp(UserFiles list) {
        // Sorts the list in place: folders come before files, and within each group names are
        // compared with String.compareTo. That comparison is case-sensitive, so a folder named
        // Zeta sorts before a folder named alpha because 'Z' is 90 and 'a' is 97. Collections.sort
        // is stable, so entries with equal names keep their current order.
        Collections.sort(list.getFiles(), new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                if ((lhs.isFolder() == false) && (rhs.isFolder() == false)) {
                    return lhs.getName().compareTo(rhs.getName());
                } else if (lhs.isFolder() == true && rhs.isFolder() == true) {
                    return lhs.getName().compareTo(rhs.getName());
                } else if (lhs.isFolder() == true && rhs.isFolder() == false) {
                    // Reached only when lhs is a folder and rhs is a file. For example, folder "b"
                    // against file "A" returns -1, so the folder goes first even though "A" sorts
                    // before "b" by name.
                    return -1;
                }
                // The only case left is lhs a file and rhs a folder, so the file moves after the
                // folder.
                return 1;
            }
        });
    }

    /**
     *
     * @return the entity name based on object type
     */
    public String getName() {
        // Folders report directoryName and files report fileName, so sorting and display use the
        // name field that matches the entry's kind.
        return isFolder() == true ? getDirectoryName() : getFileName();
    }

    /**
     *
     * @return the id of the entity depending on the object type
     */
    public String getId() {
        // Follows the same folder test as getName: directoryId for folders, fileId for files.
        return isFolder() == true ? getDirectoryId() : getFileId();
    }

    public void setSharedFileUUID(String sharedFileUUID) {
        this.sharedFileUUID = sharedFileUUID;
    }

    public String getSharedFileUUID() {
        return sharedFileUUID;
    }

    public final String getSharedJSON() throws JSONException {
        // Builds a one-element JSON array holding an object with dataType FILE and objectId set to
        // fileId. For fileId 42 this gives [{"dataType":"FILE","objectId":"42"}]. It reads fileId
        // directly rather than going through getId.
        JSONObject object = null;
        JSONArray list = new JSONArray();
        object = new JSONObject();
        object.put("dataType", "FILE");
        object.put("objectId", getFileId());
        list.put(object);
        return list.toString();
    }
}
