/*
 * Keeps a lock-guarded list of lowercased extension strings and answers membership queries against
 * it, acting as a remote-file filter.
 */
package app.extensions;

import java.util.ArrayList;

import remotefiles.RemoteFileFilter;

public class ExtensionList implements RemoteFileFilter {

	private ArrayList<String> extensions = new ArrayList<String>();

            /**
             * This is an exact list-membership test on the argument as given, while the stored
             * entries are lowercased by addExtension.
             */
            public boolean accept(String extension) {
                        synchronized(extensions) {
                                    return extensions.contains(extension);
                        }
            }

            /**
             * Duplicates are appended without a check; contains still gives the same answer for
             * them.
             */
            public void addExtension(String extension) {
                    synchronized(extensions) {
                                extension = extension.toLowerCase();
                                extensions.add(extension);
                    }
            }

}
