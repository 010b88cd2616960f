/*
 * Holds the app's in-memory state as plain fields with getters and setters: the current directory
 * path, selected contacts and groups, a pending move or copy, the sort order, cloud connection
 * flags, user data and a file cache. Only two methods do more than read or write a field.
 * getFavoritesAsSongsObject flattens the favourites map into a list of its values, and
 * setFavouriteSongs ignores null. Collection getters return the live objects, so a caller that
 * changes a returned map or list changes the model directly.
 */
package com.ixdetor.android.ixdetor.model;

import com.ixdetor.android.tardisboxnet.model.CacheUserFiles;
import com.ixdetor.android.tardisboxnet.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import us.zaped.android.util.log.L;

public class Model {

  private String verificationEmail;

  public enum Sorting {
    SORTING_DEFAULT, SORTING_A_Z, SORTING_Z_A, SORTING_BY_SIZE_ASC, SORTING_BY_SIZE_DESC, SORTING_BY_DATE_ASC, SORTING_BY_DATE_DESC
  }

  private String contacts;
  private String groupSelected;
  private String groups;
  private String rootDirContent;

  /**
   * Starts as an empty string rather than null, so callers that concatenate it get "" until a path
   * is set.
   */
  private String directoryPath = "";

  private String filepath;
  private String[] fileNames;
  private boolean forceUpadate;

  private boolean isCopy;

  /**
   * The data map and keys list start empty, but setData and setKeys store whatever they are given,
   * including null.
   */
  private HashMap<String, String> data = new HashMap<String, String>();

  private ArrayList<String> keys = new ArrayList<String>();

  private ArrayList<String> lastSelected = new ArrayList<String>();

  /**
   * Read by getFavoritesAsSongsObject; setFavouriteSongs never replaces it with null, so that
   * method can always iterate it.
   */
  private HashMap<String, String> favouriteSongs = new HashMap<String, String>();

  private boolean sounds = true;

  /**
   * Together with moveFileParentDirectory, holds the item passed to setMoveFile and the parent
   * directory ID passed to setMoveFileParentDirectory; isCopy is a separate flag set through
   * setCopy.
   */
  private String moveFile;
  private String moveFileParentDirectory;

  private boolean isDropBoxConnected, isGoogleDriveConnected;

  /**
   * Created with the model and has no setter, so the same cache instance lasts as long as this
   * Model.
   */
  private CacheUserFiles cacheUserFiles = new CacheUserFiles();

  private UserData userData;

  /**
   * Package-private, so code in this package can read it without the getter; it starts at
   * SORTING_DEFAULT, one of the values ModelUtils.doSorting handles.
   */
  Sorting sorting = Sorting.SORTING_DEFAULT;

  /**
   * Begins with a slash because ModelUtils.getLocalFilePath appends it directly to a directory
   * path without adding a separator.
   */
  public static final String STORAGE_FOLDER_NAME_TARDIS = "/tardis-box";


  public Model() {
    L.d(toString(), "App - new Model();");
  }

  public void setRootDirContent(String rootDirContent) {
    this.rootDirContent = rootDirContent;
  }

  public String getRootDirContent() {
    return rootDirContent;
  }

  public HashMap<String, String> getData() {
    return data;
  }

  public void setData(HashMap<String, String> data) {
    this.data = data;
  }

  public void setKeys(ArrayList<String> keys) {
    this.keys = keys;
  }

  public ArrayList<String> getKeys() {
    return keys;
  }

  public void setLastSelected(ArrayList<String> list) {
    lastSelected = list;
  }

  public ArrayList<String> getLastSelected() {
    return lastSelected;
  }

  public String getFilepath() {
    return filepath;
  }

  public void setFilepath(String path) {
    filepath = path;
  }

  public String getMoveFile() {
    return moveFile;
  }

  public String getMoveFileParentDirectory() {
    return moveFileParentDirectory;
  }

  public boolean isCopy() {
    return isCopy;
  }

  public void setCopy(boolean isCopy) {
    // Logs the new value before storing it.
    L.d(this.toString(), String.format("App.setCopy(%b)", isCopy));
    this.isCopy = isCopy;
  }

  public void setMoveFile(String fileMove) {
    moveFile = fileMove;
  }

  public void setMoveFileParentDirectory(String parentDirectoryID) {
    moveFileParentDirectory = parentDirectoryID;
  }

  public String getContacts() {
    return contacts;
  }

  public void setContacts(String selectedContactsId) {
    contacts = selectedContactsId;
  }

  public String getGroupSelected() {
    return groupSelected;
  }

  public void setGroupSelected(String groupSelected) {
    this.groupSelected = groupSelected;
  }

  public void setGroups(String groups) {
    this.groups = groups;
  }

  public String getGroups() {
    return groups;
  }

  public String getDirectoryPath() {
    return directoryPath;
  }

  public void setDirectoryPath(String path) {
    directoryPath = path;
  }

  public void setSounds(boolean sounds) {
    this.sounds = sounds;
  }

  public boolean isSounds() {
    return sounds;
  }

  public void setUserData(UserData userData) {
    this.userData = userData;
  }

  public UserData getUserData() {
    return userData;
  }

  public CacheUserFiles getCacheUserFiles() {
    return cacheUserFiles;
  }

  public String getVerificationEmail() {
    return verificationEmail;
  }

  public void setVerificationEmail(String verificationEmail) {
    this.verificationEmail = verificationEmail;
  }

  public boolean isForceUpadate() {
    return forceUpadate;
  }

  public void setForceUpadate(boolean forceUpadate) {
    this.forceUpadate = forceUpadate;
  }

  public void setSorting(Sorting sorting) {
    this.sorting = sorting;
  }

  public Sorting getSorting() {
    return sorting;
  }

  public boolean isDropBoxConnected() {
    return isDropBoxConnected;
  }

  public boolean isGoogleDriveConnected() {
    return isGoogleDriveConnected;
  }

  public void setDropBoxConnected(boolean isDropBoxConnected) {
    this.isDropBoxConnected = isDropBoxConnected;
  }

  public void setGoogleDriveConnected(boolean isGoogleDriveConnected) {
    this.isGoogleDriveConnected = isGoogleDriveConnected;
  }

  public HashMap<String, String> getFavouriteSongs() {
    return favouriteSongs;
  }

  /**
   * Builds a new list from the map's values, in the iteration order of the HashMap key set, which
   * has no defined order. The keys themselves are dropped, and an empty map gives an empty list.
   */
  public ArrayList<String> getFavoritesAsSongsObject() {
    HashMap<String, String> favorites = getFavouriteSongs();
    Set<String> keys = favorites.keySet();
    keys.iterator();
    ArrayList<String> songs = new ArrayList<>();
    for (String key : keys) {
      songs.add(favorites.get(key));
    }
    return songs;


  }

  /**
   * A null argument is ignored and the previous map is kept.
   */
  public void setFavouriteSongs(HashMap<String, String> favoriteSongs) {
    if (favoriteSongs != null) {
      this.favouriteSongs = favoriteSongs;
    }
  }


}
