/*
 * A classification visitor that prints table rows in the same indented shape as NodePrinter. Every
 * node prints its aggregate row through ExampleUtil. A leaf then also prints one asset row per
 * constituent, indented one level deeper.
 */
package com.teltavo.example.ati;

import com.teltavo.ati.table.AssetTreeTable;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationNodeVisitor;

import java.util.Map;

class NodeRowPrinter implements ClassificationNodeVisitor {

	AssetTreeTable table;

	NodeRowPrinter(AssetTreeTable table) {
		this.table = table;
	}

	public void visit(ClassificationNode node, int level) {
		for (int i = 0; i < level; i++) {
			System.out.print("  ");
		}
		if (node.isLeaf()) {

			// The leaf's aggregate row is printed before its constituents, so the asset rows
			// follow their own total.
			ExampleUtil.printAggregateRow(table.getRow(node));
			Attribute<Double> constituents = table.getClassification().getConstituents(node);

			for (Map.Entry<Asset, Double> entry : constituents.entrySet()) {
				for (int i = 0; i <= level; i++) {
					System.out.print("  ");
				}
				// This getRow takes an Asset rather than a node and returns that asset's row in
				// the table.
				ExampleUtil.printAssetRow(table.getRow(entry.getKey()));

			}
		} else {
			ExampleUtil.printAggregateRow(table.getRow(node));
		}
	}

}
