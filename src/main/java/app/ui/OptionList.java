/*
 * Keeps spinner option names paired with the index each had in the constructor's array, so a
 * spinner position can be mapped back to that original id after entries are removed. getNames and
 * getIdAt both read the current entry list by position, so a names array taken before removeById
 * no longer lines up with getIdAt afterward.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List of options for spinner popup.
 */
public class OptionList {

    List<OptionEntry> entries = new ArrayList<>();

    public OptionList(String[] names) {

        for (int i = 0; i < names.length; i++) {
            entries.add(new OptionEntry(i, names[i]));
        }
    }

    public String[] getNames() {

        String[] names = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            names[i] = entries.get(i).name;
        }
        return names;
    }

    /**
     * Position indexes the current list, not the original array: with entries 0, 1 and 2 and id 1
     * removed, position 1 returns id 2.
     */
    public int getIdAt(int position) {
        return entries.get(position).id;
    }

    /**
     * Only the first match is removed, and an unknown id leaves the list unchanged.
     */
    public void removeById(int id) {
        OptionEntry oe = null;
        Iterator<OptionEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            OptionEntry e = iterator.next();
            if (e.id == id) {
                oe = e;
                break;
            }
        }
        if (oe != null) {
            entries.remove(oe);
        }
    }

    /**
     * Entry of option list.
     */
    class OptionEntry {
        int id;
        String name;

        OptionEntry(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
