/*
 * Binds each GoodsOrder to an order-list card: a header with order number, state, item count and
 * total, a goods area, and a bottom bar of action buttons. The goods area shows a horizontal strip
 * of item pictures for orders with several items and a single-item row otherwise. Confirm and pay
 * taps go to listeners that a hosting fragment must supply through the two setters before those
 * buttons are tapped. The after-sales button and strip taps open OrderInfoActivity for the order.
 */
package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.LoadPageFragment;
import com.ralmerex.chotel.bean.GoodsOrder;
import com.ralmerex.chotel.bean.ItemGoods;
import com.ralmerex.chotel.model.OnOrderPayListener;
import com.ralmerex.chotel.model.OnOrderReceiptListener;
import com.ralmerex.chotel.product.OrderInfoActivity;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.ImageLoader;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;

import java.util.List;

public class OrderAdapter extends CommonBaseAdapter<GoodsOrder> {
    
    private Context context;

    private OnOrderReceiptListener receiptListener;
    private OnOrderPayListener payListener;

    public OrderAdapter(Context context, List<GoodsOrder> mDatas, boolean mOpenLoadMore) {
        super(context, mDatas, mOpenLoadMore);
        this.context = context;
    }

    /**
     * The fragment passed in must implement OnOrderReceiptListener; otherwise the cast throws
     * ClassCastException here, when the setter is called.
     */
    public void setReceiptListener(LoadPageFragment receiptListener) {
        this.receiptListener = (OnOrderReceiptListener) receiptListener;
    }
    public void setPayListener(LoadPageFragment payListener) {
        this.payListener = (OnOrderPayListener) payListener;
    }

    @Override
    protected void convert(ViewHolder holder, GoodsOrder order, int position) {
        // Concatenating with "" turns the value into text, so a null shows as the word null
        // instead of failing.
        holder.setText(R.id.tvOrderSn, "" + order.getOrderSn());
        holder.setText(R.id.tvOrderState, "" + order.getOrderStateName());
        holder.setText(R.id.tvNumber, "" + order.getTotalNums());
        holder.setText(R.id.tvPrice, "￥" + CommonUtils.formatPrice(order.getTotalAmount()));

        // More than one item selects the strip. One item, zero items or a null list take the
        // single-item row.
        if (order.getItemList() != null && order.getItemList().size() > 1) {
            holder.getView(R.id.mRecyclerView).setVisibility(View.VISIBLE);
            holder.getView(R.id.rlSingle).setVisibility(View.GONE);

            RecyclerView recyclerView = (RecyclerView) holder.getView(R.id.mRecyclerView);
            // Keeps the inner horizontal list out of nested scrolling, so vertical scrolling stays
            // with the outer list.
            recyclerView.setNestedScrollingEnabled(false);
            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(context);
            mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(mLinearLayoutManager);
            OrderGoodsImageAdapter mAdapter = new OrderGoodsImageAdapter(context, order.getItemList(), false);
            mAdapter.setOnItemClickListener(new OnItemClickListener<ItemGoods>() {
                @Override
                public void onItemClick(ViewHolder holder, ItemGoods goodsItem, int position) {
                    // Each item carries its own orderId, and that id is what the detail screen
                    // receives.
                    context.startActivity(new Intent(context, OrderInfoActivity.class).putExtra("orderId", goodsItem.getOrderId()));
                }
            });
            recyclerView.setAdapter(mAdapter);
        } else {
            holder.getView(R.id.mRecyclerView).setVisibility(View.GONE);
            holder.getView(R.id.rlSingle).setVisibility(View.VISIBLE);
            // With zero or null items, the single row is shown but its picture and texts are not
            // set in this call.
            if (order.getItemList() != null && order.getItemList().size() != 0) {
                ImageLoader.loadImage(context, order.getItemList().get(0).getImgDefault(), (ImageView) holder.getView(R.id.ivPic));
                holder.setText(R.id.tvGoodsName, "" + order.getItemList().get(0).getGoodsName());
                holder.setText(R.id.tvGoodsSn, "编码：" + order.getItemList().get(0).getGoodsSn());
            }
        }

        // Listeners are reattached on every bind, so a recycled card acts on the order it
        // currently shows.
        holder.setOnClickListener(R.id.btnConfirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.logMessage(">>>点击了" + position);
                receiptListener.orderReceipt(order.getOrderId());
            }
        });
        // After-sales is applied per item on the order details.
        holder.setOnClickListener(R.id.btnCustService, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, OrderInfoActivity.class).putExtra("orderId", order.getOrderId()));
            }
        });
        holder.setOnClickListener(R.id.btnLjfk, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.logMessage(">>>点击了" + position);
                // Passes getOrderAmount, which is a different field from the getTotalAmount shown
                // as the price.
                payListener.orderPay(order.getOrderId(), order.getOrderAmount());
            }
        });

        // If all three flags are 0, the whole bar is hidden. Otherwise each button shows only when
        // its own flag is 1. For example, isPay 1, isReturn 0 and isReceipt 0 leave a visible bar
        // with only the pay button.
        if (order.getIsPay() == 0 && order.getIsReturn() == 0 && order.getIsReceipt() == 0) {
            holder.getView(R.id.llBottom).setVisibility(View.GONE);
        } else {
            if(order.getIsPay() == 1){
                holder.getView(R.id.btnLjfk).setVisibility(View.VISIBLE);
            }else{
                holder.getView(R.id.btnLjfk).setVisibility(View.GONE);
            }
            if(order.getIsReturn() == 1){
                holder.getView(R.id.btnCustService).setVisibility(View.VISIBLE);
            }else{
                holder.getView(R.id.btnCustService).setVisibility(View.GONE);
            }
            if(order.getIsReceipt() == 1){
                holder.getView(R.id.btnConfirm).setVisibility(View.VISIBLE);
            }else{
                holder.getView(R.id.btnConfirm).setVisibility(View.GONE);
            }
            holder.getView(R.id.llBottom).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_buy_order;
    }
}
