/*
 * Converts the pending-unlink queue to and from its stored text, with one "installation,owner"
 * line per pair. parse rejects the whole string, returning null after a diagnostic, if it is too
 * long, if any line is malformed or has an invalid id, or if more than 32 distinct pairs remain.
 * serialize applies the same 32-pair and id checks before joining de-duplicated pairs with
 * newlines.
 */
package dev.belvario.workspace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.Diagnostics;
import unnamed.EmptyLists;
import unnamed.Iterables;
import unnamed.Lists;
import unnamed.StringOps;
import unnamed.TextPattern;
import unnamed.Transform;

public final class NativePushUnlinks {
    /**
     * Accepts only lowercase hex in 8-4-4-4-12 groups, the form UUID.randomUUID().toString()
     * produces.
     */
    public static final TextPattern ID_PATTERN = new TextPattern("^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$");

    // Stored as one "installation,owner" pair per line.
    public static List<NativePushUnlink> parse(String stored) {
        List ret;
        // Empty text is a valid empty queue, which is distinct from null, the value for invalid
        // text.
        if (stored.length() == 0) {
            ret = EmptyLists.LIST;
        } else if (stored.length() > 2368) {
            Diagnostics.report("native_push_invalid_pending");
            ret = null;
        } else {
            List<String> lines = StringOps.splitByChars(stored, new char[]{'\n'});

            List<NativePushUnlink> unlinks = new ArrayList<>(Iterables.capacityOf(lines));
            Iterator<String> iterator = lines.iterator();
            while (iterator.hasNext()) {
                String part = iterator.next();
                List<String> ids = StringOps.splitByChars(
                        part,
                        new char[]{','});

                // A line with no comma or with extra commas fails the whole parse, not just that
                // line.
                if (ids.size() != 2) {
                    Diagnostics.report("native_push_invalid_pending");
                    unlinks = null;
                    break;
                }

                NativePushUnlink unlink = new NativePushUnlink(
                        ids.get(0),
                        ids.get(1));
                if (isValid(unlink)) {
                    unlinks.add(unlink);
                } else {
                    Diagnostics.report("native_push_invalid_pending");
                    unlinks = null;
                    break;
                }
            }

            if (unlinks == null) {
                ret = null;
            } else {
                // Duplicates are removed before the count check, so "a,b" repeated on 40 lines
                // passes as one entry when both ids are valid.
                List distinct = Lists.copyOf(Lists.distinct(unlinks));

                if (distinct.size() > 32) {
                    Diagnostics.report("native_push_invalid_pending");
                    ret = null;
                } else {
                    ret = distinct;
                }
            }
        }

        return ret;
    }

    public static String serialize(List<NativePushUnlink> list) {
        String ret;
        // Counts entries before de-duplication, so more than 32 entries return null even if many
        // repeat.
        if (list.size() > 32) {
            Diagnostics.report("native_push_invalid_pending");
            ret = null;
        } else {
            String joined;

            validation: {
                for (NativePushUnlink unlink : list) {
                    if (!isValid(unlink)) {
                        Diagnostics.report("native_push_invalid_pending");
                        joined = null;
                        break validation;
                    }
                }

                joined = Lists.joinToString(
                        Lists.copyOf(Lists.distinct(list)),
                        "\n",
                        null,
                        null,
                        new Transform(2),
                        30);
            }

            ret = joined;
        }

        return ret;
    }

    /**
     * Both ids must match ID_PATTERN, so an empty owner or installation always fails.
     */
    public static boolean isValid(NativePushUnlink unlink) {
        unlink.getClass();
        return ID_PATTERN.matches(unlink.installation) && ID_PATTERN.matches(unlink.owner);
    }
}
