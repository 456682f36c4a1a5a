/*
 * Shows a vertical scrolling column of instruction images for one light type, chosen by the int
 * extra "type" and by the UI language. onCreate fills mList once with drawable or mipmap resource
 * ids and sets the matching title. It then attaches MyAdapter, which reads mList by position. Each
 * row inflates item_operation_activity, and MyViewHolder's ImageView shows one id.
 */
package com.cyritia.cust.gardenlight.activity.common

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.BaseActivity

class OperationActivity : BaseActivity() {
    /**
     * Resource ids of the images in display order; filled once in onCreate and read by MyAdapter,
     * whose item count is its size.
     */
    private var mList: MutableList<Int> = ArrayList()
    /**
     * Values matched against the "type" extra; any value other than 2, 3 or 4 falls through to the
     * ball list, as does a missing extra, since OPERATION_BALL is the default.
     */
    companion object {
        val OPERATION_BALL = 1
        val OPERATION_GARDEN = 2
        val OPERATION_SMALL_BALL = 3
        val OPERATION_PD = 4

    }
    /**
     * Assigned in onCreate after mList is filled; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAdapter: MyAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operation)
        val type = intent.getIntExtra("type", OPERATION_BALL)
        val ivBack = findViewById<View>(R.id.iv_back) as ImageView
        val ivConn = findViewById<View>(R.id.iv_conn) as ImageView
        val tvTitle = findViewById<View>(R.id.tv_title) as TextView
        val recyclerView = findViewById<View>(R.id.recycleView) as RecyclerView
        // Vertical and not reversed, so the first id in mList is the top row.
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        if (type == OPERATION_GARDEN) {
            // English garden images come from mipmap and the others from drawable; the English
            // list has 20 entries (gardenhomeen, then english_garden2 to english_garden20), while
            // the other has 18 (garden, then garden1 to garden17).
            if (isEnglishLanguage()) {
                mList.addAll(listOf(
                        R.mipmap.gardenhomeen,
                        R.mipmap.english_garden2,
                        R.mipmap.english_garden3,
                        R.mipmap.english_garden4,
                        R.mipmap.english_garden5,
                        R.mipmap.english_garden6,
                        R.mipmap.english_garden7,
                        R.mipmap.english_garden8,
                        R.mipmap.english_garden9,
                        R.mipmap.english_garden10,
                        R.mipmap.english_garden11,
                        R.mipmap.english_garden12,
                        R.mipmap.english_garden13,
                        R.mipmap.english_garden14,
                        R.mipmap.english_garden15,
                        R.mipmap.english_garden16,
                        R.mipmap.english_garden17,
                        R.mipmap.english_garden18,
                        R.mipmap.english_garden19,
                        R.mipmap.english_garden20
                ))
            } else {
                mList.addAll(listOf(
                        R.drawable.garden,
                        R.drawable.garden1,
                        R.drawable.garden2,
                        R.drawable.garden3,
                        R.drawable.garden4,
                        R.drawable.garden5,
                        R.drawable.garden6,
                        R.drawable.garden7,
                        R.drawable.garden8,
                        R.drawable.garden9,
                        R.drawable.garden10,
                        R.drawable.garden11,
                        R.drawable.garden12,
                        R.drawable.garden13,
                        R.drawable.garden14,
                        R.drawable.garden15,
                        R.drawable.garden16,
                        R.drawable.garden17
                ))
            }
            tvTitle.text = getString(R.string.garden_operation)
        } else if (type == OPERATION_SMALL_BALL) {
            // Both language branches load the same 18 nimi images, so the locale does not change
            // this list.
            if (isEnglishLanguage()) {
                mList.addAll(listOf(
                        R.drawable.nimi,
                        R.drawable.nimi1,
                        R.drawable.nimi2,
                        R.drawable.nimi3,
                        R.drawable.nimi4,
                        R.drawable.nimi5,
                        R.drawable.nimi6,
                        R.drawable.nimi7,
                        R.drawable.nimi8,
                        R.drawable.nimi9,
                        R.drawable.nimi10,
                        R.drawable.nimi11,
                        R.drawable.nimi12,
                        R.drawable.nimi13,
                        R.drawable.nimi14,
                        R.drawable.nimi15,
                        R.drawable.nimi16,
                        R.drawable.nimi17
                ))
            } else {
                mList.addAll(listOf(
                        R.drawable.nimi,
                        R.drawable.nimi1,
                        R.drawable.nimi2,
                        R.drawable.nimi3,
                        R.drawable.nimi4,
                        R.drawable.nimi5,
                        R.drawable.nimi6,
                        R.drawable.nimi7,
                        R.drawable.nimi8,
                        R.drawable.nimi9,
                        R.drawable.nimi10,
                        R.drawable.nimi11,
                        R.drawable.nimi12,
                        R.drawable.nimi13,
                        R.drawable.nimi14,
                        R.drawable.nimi15,
                        R.drawable.nimi16,
                        R.drawable.nimi17
                ))
            }
            tvTitle.text = getString(R.string.mini_operation)
        } else if (type == OPERATION_PD) {
            // The test is negated here, so the non-English case comes first: other languages get
            // dazz to dazz17 and English gets the english_dazz set, 18 images each.
            if (!isEnglishLanguage()) {
                mList.addAll(listOf(
                        R.drawable.dazz,
                        R.drawable.dazz1,
                        R.drawable.dazz2,
                        R.drawable.dazz3,
                        R.drawable.dazz4,
                        R.drawable.dazz5,
                        R.drawable.dazz6,
                        R.drawable.dazz7,
                        R.drawable.dazz8,
                        R.drawable.dazz9,
                        R.drawable.dazz10,
                        R.drawable.dazz11,
                        R.drawable.dazz12,
                        R.drawable.dazz13,
                        R.drawable.dazz14,
                        R.drawable.dazz15,
                        R.drawable.dazz16,
                        R.drawable.dazz17
                ))
            } else {
                mList.addAll(listOf(
                        R.drawable.english_dazz,
                        R.drawable.english_dazz1,
                        R.drawable.english_dazz2,
                        R.drawable.english_dazz3,
                        R.drawable.english_dazz4,
                        R.drawable.english_dazz5,
                        R.drawable.english_dazz6,
                        R.drawable.english_dazz7,
                        R.drawable.english_dazz8,
                        R.drawable.english_dazz9,
                        R.drawable.english_dazz10,
                        R.drawable.english_dazz11,
                        R.drawable.english_dazz12,
                        R.drawable.english_dazz13,
                        R.drawable.english_dazz14,
                        R.drawable.english_dazz15,
                        R.drawable.english_dazz16,
                        R.drawable.english_dazz17
                ))
            }
            // This type uses the same mini_operation title string as OPERATION_SMALL_BALL.
            tvTitle.text = getString(R.string.mini_operation)
        } else  {
            // Branch for OPERATION_BALL and any unrecognised type: nine mq images, or nine
            // english_mq images in English.
            if (isEnglishLanguage()) {
                mList.addAll(listOf(
                        R.drawable.english_mq,
                        R.drawable.english_mq1,
                        R.drawable.english_mq2,
                        R.drawable.english_mq3,
                        R.drawable.english_mq4,
                        R.drawable.english_mq5,
                        R.drawable.english_mq6,
                        R.drawable.english_mq7,
                        R.drawable.english_mq8
                ))
            } else {
                mList.addAll(listOf(
                        R.drawable.mq,
                        R.drawable.mq1,
                        R.drawable.mq2,
                        R.drawable.mq3,
                        R.drawable.mq4,
                        R.drawable.mq5,
                        R.drawable.mq6,
                        R.drawable.mq7,
                        R.drawable.mq8
                ))
            }
            tvTitle.text = getString(R.string.ball_operation)
        }
        // Created only after mList is complete, so the adapter's first count already covers every
        // image and no change notification is needed.
        mAdapter = MyAdapter()
        recyclerView.adapter = mAdapter
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // The connection icon of the shared title bar has no use on this screen.
        ivConn.visibility = View.GONE
        // Gives top_space the status bar height through ConstraintLayout params so the title area
        // starts below the status bar.
        val rlTitle = findViewById<View>(R.id.top_space)
        val height = getStatusBarHeight(this)
        val lp = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        rlTitle.layoutParams = lp
    }

    /**
     * Checks only the language code of the current configuration locale; for example, "en" from an
     * en_US locale gives true, and "zh" gives false.
     */
    private fun isEnglishLanguage(): Boolean {
        val config = this.resources.configuration
        return config.locale.language.startsWith("en")
    }

    /**
     * An inner class, so it reads the activity's mList directly and keeps no copy; later changes
     * to mList would need a notify call to appear.
     */
    inner class MyAdapter: RecyclerView.Adapter<MyViewHolder>() {

        /**
         * The !! throws a NullPointerException if a null parent is passed; inflating with
         * attachToRoot false leaves adding the row to the RecyclerView.
         */
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): MyViewHolder {
            return MyViewHolder(LayoutInflater.from(parent!!.context).inflate(R.layout.item_operation_activity, parent, false))
        }

        override fun getItemCount(): Int {
            return mList.size
        }

        /**
         * Position runs from 0 to mList.size - 1, so mList[position] is that row's id; for
         * example, position 0 of the ball list is R.drawable.mq or R.drawable.english_mq.
         */
        override fun onBindViewHolder(holder: MyViewHolder?, position: Int) {
            holder!!.imageView.setImageResource(mList[position])
        }
    }

    /**
     * Looks up the row's ImageView once when the holder is created, so binding only swaps its
     * image resource.
     */
    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val imageView = itemView.findViewById<View>(R.id.image) as ImageView
    }
}
