// Stand-in for Firebase Storage's FirebaseStorage: the "server" is a local folder,
// <java.io.tmpdir>/storage-stand-in, and each object is the file at its path in that folder.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();
    private final File root = new File(System.getProperty("java.io.tmpdir"), "storage-stand-in");

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }

    /**
     * gs://bucket/a/b.jpg is the file a/b.jpg; an http(s) download URL is the URL-decoded path after
     * "/o/" (…/v0/b/bucket/o/a%2Fb.jpg?alt=media is a/b.jpg), or the URL's whole path when there is no
     * "/o/". Any other text throws IllegalArgumentException.
     */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path;
        if ("gs".equals(scheme)) {
            path = uri.getPath();
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            path = uri.getPath();
            int o = path.indexOf("/o/");
            if (o >= 0) {
                path = path.substring(o + 3);
            }
        } else {
            throw new IllegalArgumentException("Not a storage URL: " + url);
        }
        return new StorageReference(new File(root, path));
    }
}
