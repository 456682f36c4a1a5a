/*
 * Shows a two-column grid of four operation tiles, each a title string with a drawable, and opens
 * OperationActivity with a "type" extra chosen by the tapped tile's position. onCreate fills mList
 * before attaching MyAdapter, so the adapter's count and bindings always read a filled list.
 * MyAdapter and MyViewHolder are inner classes, so they read mList and start activities through
 * the enclosing activity. The order of entries in mList must stay in step with the position
 * branches in onBindViewHolder.
 */
package com.cyritia.cust.gardenlight.activity.common

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.BaseActivity
import com.cyritia.cust.gardenlight.entity.Operations

class OperationSelectorActivity : BaseActivity() {

    /**
     * Being lateinit, any read before onCreate assigns it throws, so the adapter must not be
     * attached earlier than that assignment.
     */
    private lateinit var mList:List<Operations>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operation_selector)

        val magicBallTitle = getString(R.string.magic_ball_light)
        val gardenLaserTitle = getString(R.string.garden_laser)
        val magicSmallBallTitle = getString(R.string.magic_ball)
        val gardenPhotoTitle = getString(R.string.garden_pd)

        // Index order is the contract with onBindViewHolder: 0 ball, 1 garden laser, 2 small ball,
        // 3 garden photo. For example, tapping the third tile (position 2) shows the magic_ball
        // title and sends OPERATION_SMALL_BALL. Entries 1 and 2 share the same drawable.
        mList = arrayOf(
            Operations(magicBallTitle,R.drawable.home_mq_img),
            Operations(gardenLaserTitle,R.drawable.home_xmq_img),
            Operations(magicSmallBallTitle,R.drawable.home_xmq_img),
            Operations(gardenPhotoTitle,R.drawable.home_xc_img)).toMutableList()

        val ivBack = findViewById<View>(R.id.iv_back) as ImageView
        val ivConn = findViewById<View>(R.id.iv_conn) as ImageView
        val tvTitle = findViewById<View>(R.id.tv_title) as TextView
        val recyclerView = findViewById<View>(R.id.recycleView) as RecyclerView
        // With a span count of 2, the four entries fill two rows of two.
        recyclerView.setLayoutManager(GridLayoutManager(this,2))
        recyclerView.setAdapter(MyAdapter())
        ivBack.setOnClickListener { finish() }
        ivConn.setVisibility(View.GONE)
        tvTitle.setText(getString(R.string.operations))

        val rlTitle = findViewById<View>(R.id.top_space)
        val height = getStatusBarHeight(this)
        // Sizes the top spacer to the status bar height, full width.
        rlTitle.setLayoutParams(ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, height))

    }

    inner class MyAdapter : RecyclerView.Adapter<MyViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MyViewHolder {
            // The non-null assertion throws if parent is null; attachToRoot is false because
            // RecyclerView attaches the item view itself.
            return MyViewHolder(LayoutInflater.from(parent!!.context).inflate(R.layout.item_operation_selector_activity, parent, false))
        }

        override fun getItemCount(): Int {
            return mList.size
        }

        override fun onBindViewHolder(holder: MyViewHolder?, position: Int) {
            holder!!.imageView.setImageResource(mList.get(position).image)
            holder.title.setText(mList.get(position).title)
            // The click listener captures the position at bind time and is replaced each time the
            // holder is rebound.
            holder.itemView.setOnClickListener {
                val intent = Intent(this@OperationSelectorActivity,OperationActivity::class.java)
                // Positions outside 0..3 would start OperationActivity with no "type" extra; mList
                // holds exactly four entries, so each tile gets one.
                when(position){
                    0 -> intent.putExtra("type", OperationActivity.OPERATION_BALL)
                    1 -> intent.putExtra("type", OperationActivity.OPERATION_GARDEN)
                    2 -> intent.putExtra("type", OperationActivity.OPERATION_SMALL_BALL)
                    3 -> intent.putExtra("type", OperationActivity.OPERATION_PD)
                }
                startActivity(intent)
            }
        }

    }

    inner class MyViewHolder(itemView:View):RecyclerView.ViewHolder(itemView){
        /**
         * Item views are looked up once per holder and reused on every bind.
         */
        val imageView = itemView.findViewById<View>(R.id.image) as ImageView
        val title = itemView.findViewById<View>(R.id.title) as TextView
    }

}
