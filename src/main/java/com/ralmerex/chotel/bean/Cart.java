/*
 * Mutable data holder for one cart line: ids for user, goods, product, supplier and categories, a
 * name and serial, prices and quantity, int flags and unparsed time strings. Field and accessor
 * names use underscores and match exactly, and no method computes or checks anything.
 */
package com.ralmerex.chotel.bean;

/**
 * 购物车实体
 */
public class Cart {

	private int user_id;
	private int goods_id;
	private int product_id;
	private String product_sn;
	private String goods_name;
	/**
	 * Kept as a double, so totals built from it and nums carry binary rounding, e.g. 0.1 * 3 gives
	 * 0.30000000000000004.
	 */
	private double cprice;
	private int nums;
	/**
	 * Flags are held as plain ints; this class gives no meaning to their values.
	 */
	private int isOk;
	private int is_reserved;
	/**
	 * Times are raw strings; nothing here parses or compares them.
	 */
	private String begin_time;
	private String end_time;

	private String img_default;
	private int store_num;
	private String over_time;
	private int supplier_id;
	private int cate_id;
	private double cost_price;
	private int pcate_id;
	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}


	public int getGoods_id() {
		return goods_id;
	}

	public void setGoods_id(int goods_id) {
		this.goods_id = goods_id;
	}

	public int getProduct_id() {
		return product_id;
	}

	public void setProduct_id(int product_id) {
		this.product_id = product_id;
	}

	public String getProduct_sn() {
		return product_sn;
	}

	public void setProduct_sn(String product_sn) {
		this.product_sn = product_sn;
	}

	public String getGoods_name() {
		return goods_name;
	}

	public void setGoods_name(String goods_name) {
		this.goods_name = goods_name;
	}


	public double getCprice() {
		return cprice;
	}

	public void setCprice(double cprice) {
		this.cprice = cprice;
	}

	public int getNums() {
		return nums;
	}

	public void setNums(int nums) {
		this.nums = nums;
	}

	public int getIsOk() {
		return isOk;
	}

	public void setIsOk(int isOk) {
		this.isOk = isOk;
	}

	public int getIs_reserved() {
		return is_reserved;
	}

	public void setIs_reserved(int is_reserved) {
		this.is_reserved = is_reserved;
	}

	public String getBegin_time() {
		return begin_time;
	}

	public void setBegin_time(String begin_time) {
		this.begin_time = begin_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getImg_default() {
		return img_default;
	}

	public void setImg_default(String img_default) {
		this.img_default = img_default;
	}

	public int getStore_num() {
		return store_num;
	}

	public void setStore_num(int store_num) {
		this.store_num = store_num;
	}

	public String getOver_time() {
		return over_time;
	}

	public void setOver_time(String over_time) {
		this.over_time = over_time;
	}

	public int getSupplier_id() {
		return supplier_id;
	}

	public void setSupplier_id(int supplier_id) {
		this.supplier_id = supplier_id;
	}

	public int getCate_id() {
		return cate_id;
	}

	public void setCate_id(int cate_id) {
		this.cate_id = cate_id;
	}

	public double getCost_price() {
		return cost_price;
	}

	public void setCost_price(double cost_price) {
		this.cost_price = cost_price;
	}

	public int getPcate_id() {
		return pcate_id;
	}

	public void setPcate_id(int pcate_id) {
		this.pcate_id = pcate_id;
	}

}
