/*
 * Prints the catalog as a pipe-delimited matrix: a header line, then one line per item sorted by
 * name with its class, return type and parameters, and finally the count of items printed.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.catalog.Catalog;
import com.teltavo.ati.catalog.CatalogItem;
import com.teltavo.ati.catalog.ParameterDefinition;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Example showing a one-line summary of the catalog contents.
 *
 */
public final class CatalogMatrix {

    final static String DELIM = "|";

    private CatalogMatrix() {
        // empty
    }

    public static void main(String[] args) {

        // Output analytics catalog information:
        Catalog catalog = Catalog.createTeltavoCatalog();

        PrintStream output = System.out;
        int items = 0;
        output.println("Name" + DELIM + "Analytic Class" + DELIM + "Return Type" + DELIM + "Param 1" + DELIM + "Param 2" + DELIM + "Param 3" + DELIM
                + "Param 4");
        List<CatalogItem> nameSortedCatalogItems = new ArrayList<CatalogItem>(catalog.getItems());
        // Sorts a copied list of the items by name with String.compareTo, which is case-sensitive,
        // so for example "Zeta" sorts before "alpha".
        Collections.sort(nameSortedCatalogItems, new Comparator<CatalogItem>() {
            @Override
            public int compare(CatalogItem o1, CatalogItem o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        for (CatalogItem item : nameSortedCatalogItems) {
            output.print(item.getName() + DELIM);
            output.print(item.getItemClass().getName() + DELIM);
            output.print(item.getReturnType() + DELIM);
            int i = 0;
            for (ParameterDefinition pd : item.getParameters()) {
                // Each parameter is written as its name followed by its type in square brackets,
                // ending with a delimiter.
                output.print(pd.getName() + " [" + pd.getType() + "]" + DELIM);
                i++;
            }
            // Pads to five parameter slots: an item with 2 parameters gets 3 extra delimiters,
            // while an item with 5 or more gets none.
            for (int j = i; j < 5; j++)
                output.print(DELIM); // fill in with some delimiters
            output.println();
            items++;
        }
        // The final line is the number of item lines written above.
        output.println(items);
    }
}
