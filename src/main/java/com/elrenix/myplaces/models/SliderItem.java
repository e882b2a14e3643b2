package com.elrenix.myplaces.models;

import com.google.firebase.storage.StorageReference;

import java.io.File;

//slider item
public class SliderItem {
    //will hold slider image
    private final String image;
    //whether the local file may be deleted
    private boolean toDelete;
    //reference from firebase storage
    private StorageReference storageReference;
    //ctor
    public SliderItem(String image) {
        this.image = image;
        // New items are deletable by default; the flag must be cleared for files that have to
        // stay.
        toDelete = true;

    }

    public String getImage() {
        return image;
    }

    public boolean isToDelete() {
        return toDelete;
    }

    public StorageReference getStorageReference() {
        return storageReference;
    }

    public void setStorageReference(StorageReference storageReference) {
        this.storageReference = storageReference;
    }

    public void setToDelete(boolean toDelete) {
        this.toDelete = toDelete;
    }

    /**
     * Ignores toDelete, so checking it is up to the caller; false if the file is missing or not
     * removed.
     */
    public boolean delete() {
        return new File(image).delete();
    }
}
