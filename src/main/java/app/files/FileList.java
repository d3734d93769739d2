package app.files;

import data.ReplicaFileType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The files of a licence waiting in the replica files queue, in queue order until sorted.
 */
public final class FileList extends ArrayList<PendingFile> {
    /** Puts the files of the given direction first, keeping the queue order within each group. */
    public void sortByPriority(final ReplicaFileType first) {
        if (first == null) {
            return;
        }
        Collections.sort(this, new Comparator<PendingFile>() {
            @Override
            public int compare(PendingFile a, PendingFile b) {
                return Integer.compare(a.getDirection() == first ? 0 : 1, b.getDirection() == first ? 0 : 1);
            }
        });
    }

    public int getPendingUploadCount() {
        return count(ReplicaFileType.Out);
    }

    public int getPendingDownloadCount() {
        return count(ReplicaFileType.In);
    }

    private int count(ReplicaFileType direction) {
        int n = 0;
        for (PendingFile file : this) {
            if (file.getDirection() == direction) {
                n++;
            }
        }
        return n;
    }
}
