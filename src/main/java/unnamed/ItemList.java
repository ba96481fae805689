/*
 * Holds one page of a score list parsed from a stream: the caller's own index and rank, then count
 * parallel entries of id, name, score and description. load clears the four arrays and has
 * ensureCapacity grow them together as entries arrive, so they always share one length.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemList {
    public int       ownIndex;

    public int       ownRank;

    public int       count;

    public int[]     ids;

    public String[]  names;

    public int[]     scores;

    public String[]  descriptions;

    /**
     * Returns the header count, or -1 if a read fails partway, and closes the stream in every
     * case. With a count of zero or less, the loop never runs and the arrays stay null.
     */
    public final int load(DataInputStream in) {
        int count = 0;
        try {
            try {
                // The board name and id come before the entries and are read to reach them.
                String boardName = in.readUTF();
                int boardId = in.readInt();
                ownIndex = in.readInt();
                ownRank = in.readInt();
                count = in.readInt();
                this.count = count;
                ids = scores = null;
                names = descriptions = null;
                for (int i = 0; i < this.count; i++) {
                    ensureCapacity(i, count);
                    ids[i] = in.readInt();
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                    descriptions[i] = in.readUTF();
                }
            } catch (IOException e) {
                count = -1;
            } finally {
                in.close();
            }
        } catch (IOException ignore) {
        }
        return count;
    }

    private void ensureCapacity(int index, int count) {
        int length = (ids == null) ? 0 : ids.length;
        if (index < length) {
            return;
        }
        // Growth doubles but is capped at count. With count 5, the length goes 1, 2, 4, then
        // min(5, 8) = 5, so the final length equals count exactly.
        int size = Math.min(count, Math.max(length * 2, index + 1));
        int[] newIds = new int[size];
        String[] newNames = new String[size];
        int[] newScores = new int[size];
        String[] newDescriptions = new String[size];
        if (length > 0) {
            System.arraycopy(ids, 0, newIds, 0, length);
            System.arraycopy(names, 0, newNames, 0, length);
            System.arraycopy(scores, 0, newScores, 0, length);
            System.arraycopy(descriptions, 0, newDescriptions, 0, length);
        }
        ids = newIds;
        names = newNames;
        scores = newScores;
        descriptions = newDescriptions;
    }
}
