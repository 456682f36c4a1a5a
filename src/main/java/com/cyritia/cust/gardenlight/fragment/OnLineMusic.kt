/*
 * Lists a fixed set of music websites in a vertical RecyclerView. Each row shows an icon and a
 * name, and a tap starts OnlineMusic with the site's URL in the "site" extra. SiteAdapter reads
 * sites by position, and VH caches each row's views once per inflation.
 */
package com.cyritia.cust.gardenlight.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.activity.ball.OnlineMusic
import com.cyritia.cust.gardenlight.entity.MusicWebsite

/**
 * 在线音乐列表<br></br>
 * 提供常用的版权音乐网站列表<br></br>
 */
class OnLineMusic : MeshFragment() {

    /**
     * List order is display order, and the last entry's row hides its divider.
     */
    private var sites = arrayListOf(
        MusicWebsite(R.string.qq_music, "https://y.qq.com/", R.drawable.ic_qq_music),
        MusicWebsite(R.string.kugou_music, "http://www.kugou.com/", R.drawable.ic_kugou_music),
        MusicWebsite(R.string.kuwo_music, "http://www.kuwo.cn/", R.drawable.ic_kuwo_music),
        MusicWebsite(R.string._163_music, "http://music.163.com/", R.drawable.ic_163_music),
        MusicWebsite(R.string.xiami_music, "http://www.xiami.com/", R.drawable.ic_xiami_music),
        MusicWebsite(R.string.baidu_music, "http://music.baidu.com/", R.drawable.ic_baidu_music)
    )

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.frag_online_music, container, false)
        val rvOnline = root.findViewById<RecyclerView>(R.id.rv_online)

        rvOnline.adapter = SiteAdapter()
        rvOnline.layoutManager = LinearLayoutManager(context)

        return root
    }

    private inner class SiteAdapter : RecyclerView.Adapter<VH>() {
        /**
         * Passing the parent with attachToRoot false gives the row its RecyclerView layout params
         * without adding it to the list.
         */
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): VH {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_music_website, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val site = sites[position]
            holder.ivIcon.setImageResource(site.icon)
            holder.tvName.text = getString(site.name)
            // 最后一项不显示分割线
            holder.line.visibility = if (position == sites.size - 1) View.INVISIBLE else View.VISIBLE
            // The listener is replaced on every bind, so a recycled holder opens the site of its
            // current position.
            holder.itemView.setOnClickListener {
                val intent = Intent(context, OnlineMusic::class.java)
                intent.putExtra("site", site.site)
                startActivity(intent)
            }
        }

        /**
         * Matches the size of sites, which the adapter also uses for the last-row check.
         */
        override fun getItemCount(): Int {
            return sites.size
        }
    }

    /**
     * Looks up its three views once, when a row is created.
     */
    private class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        /**
         * Divider whose visibility onBindViewHolder sets.
         */
        val line = itemView.findViewById<View>(R.id.line)

    }
}
