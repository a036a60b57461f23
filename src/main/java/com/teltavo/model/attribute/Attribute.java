package com.teltavo.model.attribute;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joda.time.LocalDate;

import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.currency.CurrencyValue;

/**
 * A named, dated value per asset, with a unit type and tags. Built through the static factories.
 */
public class Attribute<T> extends LinkedHashMap<Asset, T> {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final LocalDate date;
	private final UnitType unitType;
	private final Set<Tag> tags = new HashSet<Tag>();

	private Attribute(String name, String description, LocalDate date, UnitType unitType) {
		this.name = name;
		this.description = description;
		this.date = date;
		this.unitType = unitType;
	}

	public static <T> Attribute<T> getInstance(String name, String description, LocalDate date, UnitType unit, Class<T> valueClass) {
		return new Attribute<T>(name, description, date, unit);
	}

	public static Attribute<Double> getDoubleInstance(String name, String description, LocalDate date, UnitType unit) {
		return new Attribute<Double>(name, description, date, unit);
	}

	/**
	 * entries and tags may be null.
	 */
	public static Attribute<Double> getDoubleInstance(String name, String description, LocalDate date, UnitType unit,
			Set<Map.Entry<Asset, Double>> entries, Set<Tag> tags) {
		return fill(new Attribute<Double>(name, description, date, unit), entries, tags);
	}

	/**
	 * As the 6-argument form; the flag is unused (callers pass false).
	 */
	public static Attribute<Double> getDoubleInstance(String name, String description, LocalDate date, UnitType unit,
			Set<Map.Entry<Asset, Double>> entries, Set<Tag> tags, boolean flag) {
		return getDoubleInstance(name, description, date, unit, entries, tags);
	}

	public static Attribute<CurrencyValue> getCurrencyValueInstance(String name, String description, LocalDate date, UnitType unit,
			Set<Map.Entry<Asset, CurrencyValue>> entries, Set<Tag> tags) {
		return fill(new Attribute<CurrencyValue>(name, description, date, unit), entries, tags);
	}

	/**
	 * As the 6-argument form; the flag is unused (callers pass false).
	 */
	public static Attribute<CurrencyValue> getCurrencyValueInstance(String name, String description, LocalDate date, UnitType unit,
			Set<Map.Entry<Asset, CurrencyValue>> entries, Set<Tag> tags, boolean flag) {
		return getCurrencyValueInstance(name, description, date, unit, entries, tags);
	}

	/**
	 * tags is loosely typed because callers pass an empty Set&lt;Asset&gt;; its elements must be Tags.
	 */
	public static Attribute<String> getStringInstance(String name, String description, LocalDate date, UnitType unit,
			Set<Map.Entry<Asset, String>> entries, Set<?> tags) {
		Attribute<String> attribute = fill(new Attribute<String>(name, description, date, unit), entries, null);
		for (Object tag : tags) {
			attribute.addTag((Tag) tag);
		}
		return attribute;
	}

	private static <T> Attribute<T> fill(Attribute<T> attribute, Set<Map.Entry<Asset, T>> entries, Set<Tag> tags) {
		if (entries != null) {
			for (Map.Entry<Asset, T> e : entries) {
				attribute.put(e.getKey(), e.getValue());
			}
		}
		if (tags != null) {
			attribute.tags.addAll(tags);
		}
		return attribute;
	}

	/**
	 * The same attribute typed with the given value class (unchecked); null for null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Attribute<T> cast(Attribute<?> attribute, Class<T> valueClass) {
		return (Attribute<T>) attribute;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public LocalDate getDate() {
		return date;
	}

	public UnitType getUnitType() {
		return unitType;
	}

	public Set<Asset> getAssets() {
		return keySet();
	}

	public boolean containsAsset(Asset asset) {
		return containsKey(asset);
	}

	public void addTag(Tag tag) {
		tags.add(tag);
	}

	public boolean containsTag(String tagId) {
		return tags.contains(new Tag(tagId, null));
	}

	/**
	 * Equal maps; two attributes must also have the same name and date. The hash code stays the
	 * map's, so an attribute still equals a plain map with the same entries.
	 */
	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}
		return !(o instanceof Attribute) || (Objects.equals(name, ((Attribute<?>) o).name) && Objects.equals(date, ((Attribute<?>) o).date));
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * An empty attribute with the same name, description, date, unit and tags.
	 */
	public Attribute<T> makeMetaDataOnlyCopy() {
		return fill(new Attribute<T>(name, description, date, unitType), null, tags);
	}
}
