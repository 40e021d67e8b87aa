/*
 * Reads an item's placement and display options from an AttributeReader once, at construction,
 * passing a default value with every read. ARItem copies these values in its own constructor, so
 * later changes to a config do not reach items that were already built.
 */
package com.meldetec.library.extensions.augmentedreality;

import app.params.AttributeReader;

public class ARItemConfig {

	private float factorX;
	private float factorZ;
	private float offsetX;
	private float offsetY;
	private float offsetZ;
	private boolean totem;
	private boolean card;
	private boolean text;
	private boolean use3d;
	private int order;

	/**
	 * The keys are read as named, including "ficha" for the card flag and "orden" for order. The
	 * defaults equal those in ARItem's null-config branch.
	 */
	public ARItemConfig(AttributeReader reader) {
		this.factorX = reader.getFloatAttribute("factorx", 1);
		this.factorZ = reader.getFloatAttribute("factorz", 1);
		this.offsetX = reader.getFloatAttribute("offsetx", 0);
		this.offsetY = reader.getFloatAttribute("offsety", 0);
		this.offsetZ = reader.getFloatAttribute("offsetz", 0);
		this.totem = reader.getBooleanAttribute("totem", true);
		this.card = reader.getBooleanAttribute("ficha", true);
		this.text = reader.getBooleanAttribute("text", true);
		this.use3d = reader.getBooleanAttribute("use3d", false);
		this.order = reader.getIntAttribute("orden", 0);
	}

	/**
	 * These getters are package-private for ARItem; only the X/Y offset getters are public.
	 */
	boolean isCard() {
		return card;
	}

	boolean isText() {
		return text;
	}

	boolean isTotem() {
		return totem;
	}

	float getFactorX() {
		return factorX;
	}

	float getOffsetZ() {
		return offsetZ;
	}

	float getFactorZ() {
		return factorZ;
	}

	int getOrder() {
		return order;
	}

	boolean isUse3d() {
		return use3d;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

}
