/*
 * Builds a separator-joined list of the distinct non-empty strings of a period, in two ways that
 * share only configuration. reduce rebuilds the list from a whole map of daily values ordered by
 * date. addValueAndReduce appends values one at a time into a builder that reset replaces and
 * getReducedValueAndScale reads. Both outputs go through the same optional truncation, which drops
 * middle items and keeps the last one behind a "..." marker so the text stays within
 * truncationLength.
 */
package com.teltavo.ati.table.timeseries.reducer;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.LocalDate;

/**
 * Computes a summary of string entries.  The summary is built of the union of all 
 * the unique strings found in the incoming NonNull/NonEmpty StringColumn Data.    The
 * order of items in the summary string is kept in the same order as first appearance in 
 * the input. An optional 'separator' argument can provide overriding separator defaulted
 * to <code>;</code>
 */
public class StringSetReducer implements ItfSinglePeriodReducer<String, String> {
    private static final String DOTS = "...";

    private final String separator;
    /**
     * Accumulated text for the incremental path; reset replaces it with a new builder.
     */
    private StringBuilder sb = new StringBuilder();
    /**
     * Membership test for the incremental path, so a repeated string is appended only once.
     */
    private final Set<String> seenValues = Sets.newHashSet();
    private final Integer truncationLength;

    /**
     * Default argument 'separator' <code>;</code>
     */
    public StringSetReducer() {
        this(";",null);
    }

    public StringSetReducer(final String separator, Integer truncationLength) {
        this.separator = separator;
        this.truncationLength = truncationLength;
        // Checked after the fields are set; a length of 3 or less throws IllegalArgumentException,
        // since DOTS alone takes three characters.
        Preconditions.checkArgument(truncationLength == null || truncationLength>3);
    }

    @Override
    public String reduce(final Map<LocalDate, String> entriesByDay, final double timeWindowInYears) {

        // order the values in the chronological order they appear at first.
        final Set<String> values = Sets.newLinkedHashSet( new TreeMap<LocalDate, String>(entriesByDay).values() );

        final StringBuilder sb = new StringBuilder();
        boolean seenValue = false;

        for (final String value : values) {
            if ((value != null) && (value.length() > 0)) {
                if (seenValue) {
                    sb.append(separator);
                }

                sb.append(value);
                seenValue = true;
            }
        }

        return getReducedValue(sb);
    }

    @Override
    public void addValueAndReduce(LocalDate date, String value) {
        // Values are appended in call order, not date order; null and empty strings are ignored,
        // and only the first value goes in without a leading separator.
        if (value != null && value.length()>0) {
            if (seenValues.isEmpty()) {
                seenValues.add(value);
                sb.append(value);
            } else if (seenValues.add(value)) {
                sb.append(separator).append(value);
            }
        }
    }

    @Override
    public String getReducedValueAndScale(double timeWindowInYears) {
        return getReducedValue(sb);
    }

    @Override
    public void reset(Collection<LocalDate> subPeriodDates) {
        seenValues.clear();
        sb = new StringBuilder();
    }

    private String getReducedValue(StringBuilder sb) {
        if (sb.length()>0 && truncationLength!=null && sb.length() > truncationLength) {
            return truncateString(sb.toString());
        } else {
            return sb.toString();
        }
    }

    private String truncateString(String s) {

        // Keeps the last item and removes the items before it from the right. With separator ";",
        // limit 8 and "AA;BB;CC;DD", each try that adds "..." is still too long, so CC, then BB,
        // then AA are dropped, ending with "...;DD". A lone item longer than the limit minus DOTS
        // minus the separator becomes just "...".
        int j = s.lastIndexOf(separator);
        if (j<0) {
            if (s.length() > truncationLength - DOTS.length() - separator.length()) {
                return DOTS;
            } else {
                return DOTS + separator + s;
            }
        } else {
            int i = s.lastIndexOf(separator, j-separator.length());

            String truncatedStr;
            if (i>0) {
                truncatedStr = s.substring(0,i) + separator + DOTS + s.substring(j);
                if (truncatedStr.length() > truncationLength) {
                    truncatedStr = truncateString(s.substring(0,i) + s.substring(j));
                }
            } else {
                truncatedStr = truncateString( s.substring(j+separator.length()) );
            }
            return truncatedStr;
        }
    }

    @Override
    public ItfSinglePeriodReducer<String, String> copy() {
        return new StringSetReducer(separator, truncationLength);
    }

    @Override
    public String toString() {
        return String.format("%s(%s,%s)", getClass().getSimpleName(), separator, truncationLength);
    }
}
