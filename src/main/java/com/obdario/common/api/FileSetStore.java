/*
 * Holds a file given at construction together with a set of strings that starts empty.
 */
package com.obdario.common.api;

import java.io.File;
import java.util.HashSet;

public class FileSetStore {

    private final File file;

    private HashSet<String> urls = new HashSet<>();

    public FileSetStore(File file) {
        this.file = file;
    }

}
