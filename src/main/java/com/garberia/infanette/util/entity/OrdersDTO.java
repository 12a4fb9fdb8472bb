/*
 * Plain holder for an order's string id and its price as a double, with accessors named after the
 * fields.
 */
package com.garberia.infanette.util.entity;

/**
 * An order recorded by SubmitSaleOrder: its id and price.
 */
public class OrdersDTO {

	private String _id;
	private double product_price;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public double getProduct_price() {
		return product_price;
	}

	public void setProduct_price(double product_price) {
		this.product_price = product_price;
	}
}
