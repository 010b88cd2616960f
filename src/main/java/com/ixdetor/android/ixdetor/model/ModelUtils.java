/*
 * Builds local storage paths and sorts a UserFiles list in place. getLocalFilePath uses external
 * storage when StorageHelper reports it available and writeable, otherwise the app's internal
 * files directory, and appends Model.STORAGE_FOLDER_NAME_TARDIS in both cases.
 * getDownloadFileLocalFilePath builds on that path. doSorting picks one comparator for each
 * Model.Sorting value and passes it to Collections.sort on the list from userFiles.getUserFiles().
 * Each comparator puts entries with a non-empty directory name before those without one.
 * getFileUUIDCLean is a static helper that keeps only the text after the last slash.
 */
package com.ixdetor.android.ixdetor.model;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.ixdetor.android.ixdetor.util.StorageHelper;
import com.ixdetor.android.tardisboxnet.model.UserFiles;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

import us.zaped.android.util.log.L;

public class ModelUtils {

  /**
   * Returns the local path for files
   *
   * @param c application context
   * @return the external storage folder if writeable, otherwise the internal files folder
   */
  public String getLocalFilePath(Context c) {
    File sdCard = Environment.getExternalStorageDirectory();
    File dir = new File(sdCard.getAbsolutePath() + Model.STORAGE_FOLDER_NAME_TARDIS);

    String localFilePath = null;

    StorageHelper storageHelper = new StorageHelper();

    // Chooses the base folder. For example, an external root of "/sdcard" gives
    // "/sdcard/tardis-box".
    if (storageHelper.isExternalStorageAvailableAndWriteable()) {
      localFilePath = dir.getAbsolutePath();
    } else {
      // getFilesDir() returns a File, which string concatenation turns into its path before the
      // folder name is appended.
      localFilePath = c.getFilesDir() + Model.STORAGE_FOLDER_NAME_TARDIS;
    }

    return localFilePath;
  }

  /**
   * Returns the full path of where the file should be downloaded to
   * 
   * @param c Context
   * @param userEmail The user's email
   * @param currentDirectoryPath The directory path where the file is stored
   * @param fileName The file's name
   * @return full file path
   */
  public String getDownloadFileLocalFilePath(Context c, String userEmail,
      String currentDirectoryPath, String fileName) {

    // Without an email, separators go on both sides of currentDirectoryPath. For example, base
    // "/sdcard/tardis-box", directory "docs" and name "a.txt" give
    // "/sdcard/tardis-box/docs/a.txt".
    String fullLocalFilePath =
        getLocalFilePath(c) + File.separator + currentDirectoryPath + File.separator + fileName;

    // With a non-empty email, the email comes after the base and currentDirectoryPath follows it
    // with no separator. So email "u@x" and directory "/docs" give
    // ".../tardis-box/u@x/docs/a.txt", while "docs" without a leading slash would join onto the
    // email as "u@xdocs".
    if (!TextUtils.isEmpty(userEmail)) {
      fullLocalFilePath =
          getLocalFilePath(c) + File.separator + userEmail + currentDirectoryPath + File.separator
              + fileName;
    }

    return fullLocalFilePath;
  }


  /**
   * Sorts the user's files in place, directories first
   *
   * @param sorting the sort order to apply
   * @param userFiles the files to sort
   * @throws JSONException
   */
  public void doSorting(Model.Sorting sorting, UserFiles userFiles) throws JSONException {
    // The if/else chain covers all seven Sorting values. A null sorting matches none of them, so
    // the list is left as it was and only the final log line runs.
    if (sorting == Model.Sorting.SORTING_DEFAULT) {

      L.d(this.toString(), "Sorting Default");
      Collections.sort(userFiles.getUserFiles(), new Comparator<com.ixdetor.android.tardisboxnet.model.File>() {

        @Override
        public int compare(com.ixdetor.android.tardisboxnet.model.File lhs,
            com.ixdetor.android.tardisboxnet.model.File rhs) {

          // Directories, meaning entries with a non-empty directory name, come first. Pairs of the
          // same kind are then ordered by dbid converted to Integer, smallest first.
          if (!TextUtils.isEmpty(lhs.getDirectoryName())
              && TextUtils.isEmpty(rhs.getDirectoryName())) {
            return -1;
          } else if (TextUtils.isEmpty(lhs.getDirectoryName())
              && !TextUtils.isEmpty(rhs.getDirectoryName())) {
            return 1;
          }

          return Integer.valueOf(lhs.getDbid()).compareTo(Integer.valueOf(rhs.getDbid()));
        }
      });

    } else if (sorting == Model.Sorting.SORTING_A_Z) {
      L.d(this.toString(), "Sorting A-Z");

      Collections.sort(userFiles.getUserFiles(), new Comparator<com.ixdetor.android.tardisboxnet.model.File>() {

        @Override
        public int compare(com.ixdetor.android.tardisboxnet.model.File lhs,
            com.ixdetor.android.tardisboxnet.model.File rhs) {

          // Directories come first and are ordered among themselves by lowercased directory name.
          // Files are ordered by lowercased original name, so "Alpha" comes before "beta". A pair
          // of files where either original name is empty falls through to return 0 and keeps its
          // relative order.
          if (!TextUtils.isEmpty(lhs.getDirectoryName())
              && TextUtils.isEmpty(rhs.getDirectoryName())) {
            return -1;
          } else if (TextUtils.isEmpty(lhs.getDirectoryName())
              && !TextUtils.isEmpty(rhs.getDirectoryName())) {
            return 1;
          } else if (!TextUtils.isEmpty(lhs.getDirectoryName())
              && !TextUtils.isEmpty(rhs.getDirectoryName())) {

            return lhs.getDirectoryName().toLowerCase()
                .compareTo(rhs.getDirectoryName().toLowerCase());

          } else if (!TextUtils.isEmpty(lhs.getOriginalName())
              && !TextUtils.isEmpty(rhs.getOriginalName())) {

            return lhs.getOriginalName().toLowerCase().compareTo(rhs.getOriginalName().toLowerCase());
          } else if (!TextUtils.isEmpty(lhs.getDirectoryName())
              && !TextUtils.isEmpty(rhs.getOriginalName())) {
            return 1;
          } else if (!TextUtils.isEmpty(lhs.getOriginalName())
              && !TextUtils.isEmpty(rhs.getOriginalName())) {
            return 1;
          }


          return 0;
        }
      });

    } else if (sorting == Model.Sorting.SORTING_Z_A) {
      L.d(this.toString(), "Sorting Z-A");

      Collections.sort(userFiles.getUserFiles(), new Comparator<com.ixdetor.android.tardisboxnet.model.File>() {

        @Override
        public int compare(com.ixdetor.android.tardisboxnet.model.File lhs,
            com.ixdetor.android.tardisboxnet.model.File rhs) {

          // Same structure as A-Z with the operands swapped, so "beta" comes before "alpha".
          // Directories still come before files.
          if (!TextUtils.isEmpty(lhs.getDirectoryName())
              && TextUtils.isEmpty(rhs.getDirectoryName())) {
            return -1;
          } else if (TextUtils.isEmpty(lhs.getDirectoryName())
              && !TextUtils.isEmpty(rhs.getDirectoryName())) {
            return 1;
          } else if (!TextUtils.isEmpty(lhs.getDirectoryName())
              && !TextUtils.isEmpty(rhs.getDirectoryName())) {

            return rhs.getDirectoryName().toLowerCase()
                .compareTo(lhs.getDirectoryName().toLowerCase());

          } else if (!TextUtils.isEmpty(lhs.getOriginalName())
              && !TextUtils.isEmpty(rhs.getOriginalName())) {

            return rhs.getOriginalName().toLowerCase()
                .compareTo(lhs.getOriginalName().toLowerCase());
          } else if (!TextUtils.isEmpty(lhs.getDirectoryName())
              && !TextUtils.isEmpty(rhs.getOriginalName())) {
            return -1;
          } else if (!TextUtils.isEmpty(lhs.getOriginalName())
              && !TextUtils.isEmpty(rhs.getOriginalName())) {
            return 1;
          }


          return 0;
        }
      });

    } else if (sorting == Model.Sorting.SORTING_BY_DATE_ASC) {
      L.d(this.toString(), "Sorting by date");

      Collections.sort(userFiles.getUserFiles(), new Comparator<com.ixdetor.android.tardisboxnet.model.File>() {

        @Override
        public int compare(com.ixdetor.android.tardisboxnet.model.File lhs,
            com.ixdetor.android.tardisboxnet.model.File rhs) {
          // Directories come first, then both groups are ordered by getDateInMilis with the oldest
          // first. Any exception raised inside the block makes the pair compare equal (0).
          try {
            if (!TextUtils.isEmpty(lhs.getDirectoryName())
                && TextUtils.isEmpty(rhs.getDirectoryName())) {
              return -1;
            } else if (TextUtils.isEmpty(lhs.getDirectoryName())
                && !TextUtils.isEmpty(rhs.getDirectoryName())) {
              return 1;
            }

            return new Long(lhs.getDateInMilis()).compareTo(new Long(rhs.getDateInMilis()));
          } catch (Exception e) {
          }

          return 0;
        }
      });

    } else if (sorting == Model.Sorting.SORTING_BY_DATE_DESC) {

      L.d(this.toString(), "Sorting by date");
      Collections.sort(userFiles.getUserFiles(), new Comparator<com.ixdetor.android.tardisboxnet.model.File>() {

        @Override
        public int compare(com.ixdetor.android.tardisboxnet.model.File lhs,
            com.ixdetor.android.tardisboxnet.model.File rhs) {
          try {
            if (!TextUtils.isEmpty(lhs.getDirectoryName())
                && TextUtils.isEmpty(rhs.getDirectoryName())) {
              return -1;
            } else if (TextUtils.isEmpty(lhs.getDirectoryName())
                && !TextUtils.isEmpty(rhs.getDirectoryName())) {
              return 1;
            }

            // Operands are swapped compared with the ascending case, so the newest date comes
            // first within each group.
            return new Long(rhs.getDateInMilis()).compareTo(new Long(lhs.getDateInMilis()));
          } catch (Exception e) {
          }

          return 0;
        }
      });

    } else if (sorting == Model.Sorting.SORTING_BY_SIZE_ASC) {

      L.d(this.toString(), "Sorting by size asc");

      Collections.sort(userFiles.getUserFiles(), new Comparator<com.ixdetor.android.tardisboxnet.model.File>() {

        @Override
        public int compare(com.ixdetor.android.tardisboxnet.model.File lhs,
            com.ixdetor.android.tardisboxnet.model.File rhs) {

          // Here directories are compared by lowercased name, not size, and come before files.
          // Files are ordered by file size parsed as a long, so "512" comes before "2048". A size
          // that is not a number throws NumberFormatException, which is caught and gives 0.
          try {
            if (!TextUtils.isEmpty(lhs.getDirectoryName())
                && !TextUtils.isEmpty(rhs.getDirectoryName())) {

              return lhs.getDirectoryName().toLowerCase()
                  .compareTo(rhs.getDirectoryName().toLowerCase());

            } else if (!TextUtils.isEmpty(lhs.getDirectoryName())
                && TextUtils.isEmpty(rhs.getDirectoryName())) {
              return -1;
            } else if (TextUtils.isEmpty(lhs.getDirectoryName())
                && !TextUtils.isEmpty(rhs.getDirectoryName())) {
              return 1;
            }

            return new Long(Long.parseLong(lhs.getFileSize())).compareTo(Long.parseLong(rhs
                .getFileSize()));
          } catch (NumberFormatException e) {
          }

          return 0;
        }
      });

    } else if (sorting == Model.Sorting.SORTING_BY_SIZE_DESC) {

      L.d(this.toString(), "Sorting by size desc");

      Collections.sort(userFiles.getUserFiles(), new Comparator<com.ixdetor.android.tardisboxnet.model.File>() {

        @Override
        public int compare(com.ixdetor.android.tardisboxnet.model.File lhs,
            com.ixdetor.android.tardisboxnet.model.File rhs) {

          try {

            // Directory names are still ordered A-Z; only file sizes are reversed, so "2048" comes
            // before "512".
            if (!TextUtils.isEmpty(lhs.getDirectoryName())
                && !TextUtils.isEmpty(rhs.getDirectoryName())) {

              return lhs.getDirectoryName().toLowerCase()
                  .compareTo(rhs.getDirectoryName().toLowerCase());

            } else if (!TextUtils.isEmpty(lhs.getDirectoryName())
                && TextUtils.isEmpty(rhs.getDirectoryName())) {
              return -1;
            } else if (TextUtils.isEmpty(lhs.getDirectoryName())
                && !TextUtils.isEmpty(rhs.getDirectoryName())) {
              return 1;
            }

            return new Long(Long.parseLong(rhs.getFileSize())).compareTo(Long.parseLong(lhs
                .getFileSize()));
          } catch (NumberFormatException e) {
          }
          return 0;
        }
      });

    }
    // Logged on every call, including a null sorting that matched no branch.
    L.d(this.toString(), "Sorting done");
  }


  /**
   * Strips everything up to and including the last slash
   * 
   * @param fuuid The url name with the uuid
   * @return clean uuid
   */
  public static String getFileUUIDCLean(String fuuid) {

    // For example, "files/abc-123" gives "abc-123". Input with no slash is returned unchanged, and
    // a trailing slash gives an empty string. Null input throws NullPointerException at
    // lastIndexOf.
    if (fuuid.lastIndexOf("/") > -1) {
      try {
        fuuid = fuuid.substring(fuuid.lastIndexOf("/") + 1);
      } catch (Exception e) {
}
    }
    return fuuid;
  }

}
