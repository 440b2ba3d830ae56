/*
 * Declares one abstract lookup that maps an album name to a storage directory.
 */
package com.pelbevo.moshui.ui.newdrop;

import java.io.File;

abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
