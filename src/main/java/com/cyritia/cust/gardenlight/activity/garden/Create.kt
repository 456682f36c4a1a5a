/*
 * Lets the user name a new group or scene, with the int extra "type" choosing the title, hint and
 * label texts. When Create is tapped, it checks that the user is the owner and that the name is
 * not empty, then adds the item through Manager.inst().addGroup. It then opens EditGroup or
 * EditScene with the new item's ids and the incoming dev_type, and closes itself.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.oe.luckysdk.framework.Manager
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.utils.UiUtils

class Create : MeshActivity() {
    companion object {
        /**
         * @brief 创建组
         */
        val CREATE_GROUP = 0

        /**
         * @brief 创建场景
         */
        val CREATE_SCENE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create)

        findViewById<View>(R.id.iv_back).setOnClickListener {
            finish()
        }

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val tvTip = findViewById<TextView>(R.id.tv_tip)
        val tvName = findViewById<TextView>(R.id.tv_name)
        findViewById<ImageView>(R.id.iv_conn).visibility = View.GONE

        // A missing "type" extra falls back to CREATE_GROUP. dev_type defaults to 0 and is only
        // passed on to the next screen.
        val type = intent.getIntExtra("type", CREATE_GROUP)
        val devType = intent.getIntExtra("dev_type",0)
        if (type == CREATE_SCENE) {
            tvTitle.setText(R.string.create_scene)
            tvTip.setText(R.string.create_scene_tip)
            tvName.setText(R.string.scene_name_)
        } else {
            tvTitle.setText(R.string.create_group)
            tvTip.setText(R.string.create_group_tip)
            tvName.setText(R.string.group_name_)
        }

        val etName = findViewById<EditText>(R.id.et_name)
        findViewById<View>(R.id.tv_create).setOnClickListener {
            // Only the owner may create; anyone else gets a toast and nothing is added.
            if (!Manager.inst().isOwner()) {
                UiUtils.showToast(R.string.admin_permission_req, false)
                return@setOnClickListener
            }
            val name = etName.text.toString()
            // isEmpty rejects only a zero-length string, so a name made of spaces still passes.
            if (TextUtils.isEmpty(name)) {
                UiUtils.showToast(R.string.input_empty, false)
            } else {
                // The button is disabled before addGroup so a second tap cannot add another item
                // while this one is handled.
                it.isEnabled = false
                // Scenes are also created through addGroup; the returned object's shortId and id
                // identify the new item to the editor.
                val group = Manager.inst().addGroup(name)
                (it as TextView).setText(R.string.creating)
                val intent = if (type == CREATE_GROUP) {
                    Intent(this@Create, EditGroup::class.java)
                } else {
                    Intent(this@Create, EditScene::class.java)
                }
                intent.putExtra("shortId", group.shortId)
                // The id is sent as a String, so the receiver has to read it with getStringExtra.
                intent.putExtra("uniId", group.id.toString())
                intent.putExtra("dev_type",devType)
                startActivity(intent)
                // Finishing here means Back from the editor skips this screen.
                finish()
            }
        }

        // The top spacer is sized to the status bar height; a new RelativeLayout.LayoutParams
        // replaces whatever params the view had.
        val rlTitle = findViewById<View>(R.id.top_space)
        val height = getStatusBarHeight(this)
        rlTitle.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            height
        )
    }


}
