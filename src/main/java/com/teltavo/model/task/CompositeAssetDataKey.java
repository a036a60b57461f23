package com.teltavo.model.task;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The path of an asset inside composites: the symbols from the outermost composite down to the
 * asset. Its text form, the symbols joined by "/", is the row label and the key of asset results.
 */
public final class CompositeAssetDataKey {
	private final List<String> assetAndLevels;

	public CompositeAssetDataKey(List<String> assetAndLevels) {
		this.assetAndLevels = ImmutableList.copyOf(assetAndLevels);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CompositeAssetDataKey && assetAndLevels.equals(((CompositeAssetDataKey) o).assetAndLevels);
	}

	@Override
	public int hashCode() {
		return assetAndLevels.hashCode();
	}

	@Override
	public String toString() {
		return Joiner.on('/').join(assetAndLevels);
	}
}
