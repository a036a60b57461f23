/*
 * A classification visitor that prints a table's tree structure, indenting two spaces per level
 * supplied by the caller's traversal. An inner node prints its name and child count. A leaf prints
 * its name and constituent count, then each constituent's symbol one level deeper.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.table.AssetTreeTable;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationNodeVisitor;

import java.util.Map;

class NodePrinter implements ClassificationNodeVisitor {

	/**
	 * Only the table's classification is used, to look up the constituents of leaf nodes.
	 */
	AssetTreeTable table;

	NodePrinter(AssetTreeTable table) {
		this.table = table;
	}

	public void visit(ClassificationNode node, int level) {
		for (int i = 0; i < level; i++) {
			System.out.print("  ");
		}
		if (node.isLeaf()) {

			System.out.print("node=" + node.getName());
			Attribute<Double> constituents = table.getClassification().getConstituents(node);
			// The count is the size of the constituent attribute; the Double values stored for
			// each asset are not printed.
			System.out.println(" (" + constituents.size() + ")");

			for (Map.Entry<Asset, Double> entry : constituents.entrySet()) {
				// Using <= gives one extra indent, so the constituents appear nested under their
				// leaf.
				for (int i = 0; i <= level; i++) {
					System.out.print("  ");
				}
				System.out.println("leaf=" + entry.getKey().getSymbol());

			}
		} else {
			System.out.println("node=" + node.getName() + " (children=" + node.getChildren().size() + ")");
		}
	}

}
