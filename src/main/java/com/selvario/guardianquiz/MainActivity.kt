/*
 * Runs the main settings screen of a timed quiz lock, where a parent sets the interval, picks a
 * question bank tier, and manages a six-digit password and membership. Starting the guardian is a
 * chain of callbacks: a background membership check, then password, overlay permission,
 * notification permission, battery whitelist and a one-time autostart prompt, ending in
 * doStartGuardian. Stored settings in Prefs are the shared state between this screen and the
 * GuardianService it starts and stops with START/STOP actions. Network calls (quiz download,
 * membership check, activation) run on plain threads and post results back with runOnUiThread.
 * Dialogs attach button listeners in setOnShowListener so each button decides for itself whether
 * the dialog closes.
 */
package com.selvario.guardianquiz

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var toggleBtn: Button
    private lateinit var testBtn: Button
    private lateinit var statusText: TextView
    private lateinit var nextLockText: TextView
    private lateinit var intervalInput: EditText
    private lateinit var diffGroup: RadioGroup
    private lateinit var quizStatus: TextView
    private lateinit var pwStatus: TextView
    private lateinit var statSolved: TextView
    private lateinit var statParent: TextView
    private lateinit var statLock: TextView
    private lateinit var chip10: Button
    private lateinit var chip15: Button
    private lateinit var chip30: Button
    private lateinit var chip60: Button
    private lateinit var memberStatusText: TextView
    private lateinit var memberBtn: Button
    /**
     * Pending action set by memberGate when use is not yet allowed; doActivate runs it and clears
     * it only after a successful activation.
     */
    private var continueAfterActivate: (() -> Unit)? = null

    /** The step that asked for the overlay permission carries on with this once it is granted. */
    private var continueAfterOverlay: () -> Unit = ::guideBatteryWhitelistStep

    /**
     * The overlay settings screen gives no useful result code, so the permission is checked again
     * on return; if granted, the start sequence carries on at the battery step, or the test lock
     * shows.
     */
    private val overlayPermLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (Settings.canDrawOverlays(this)) continueAfterOverlay()
        else toast("未获得悬浮窗权限，无法在其它应用上弹窗")
    }
    /**
     * The result is ignored: the guardian start carries on whether or not notifications are
     * allowed.
     */
    private val notifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}
    /**
     * Each return from the battery settings page re-checks the whitelist in onBatteryGuideReturn.
     */
    private val batteryGuideLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { onBatteryGuideReturn() }

    // 单选按钮 id → 题库档名
    private val tierIdMap = mapOf(
        R.id.tier1 to "1-2年级普通",
        R.id.tier2 to "1-2年级困难",
        R.id.tier3 to "3-4年级普通",
        R.id.tier4 to "3-4年级困难",
        R.id.tier5 to "4-6年级普通",
        R.id.tier6 to "4-6年级困难",
        R.id.tier7 to "学霸题",
        R.id.tier8 to "英语单词",
    )

    private val usageText = """
        手机需要开启操作：
        一、悬浮窗权限（统一路径，系统会弹一次，点允许就行了）
        二、允许后台高耗电（每个手机路径不一样，下方参考路径，需要手动操作）
        三、自启动里允许（统一路径，系统会弹一次，点允许就行了）

        不同手机品牌需要手动操作的（很重要，做错无法弹出窗口）：
        · 小米/红米：设置 → 应用设置 → 应用管理 → 找到本应用 → 省电策略 → 选「无限制」；并在「自启动」里允许
        · OPPO/一加：设置 → 电池 → 应用耗电管理 → 允许「后台运行」；自启动里允许
        · vivo/iQOO：设置 → 电池 → 后台耗电管理 → 允许后台高耗电；自启动里允许
        · 华为/荣耀：设置 → 应用 → 应用启动管理 → 关闭「自动管理」，改为手动并全部允许
        · 三星：设置 → 电池 → 后台使用限制 → 设为「不受限制」

        该软件仅支持安卓系统，如果还有其他品牌手机，不知道路径的，可以询问豆包
        客服QQ：123456789
    """.trimIndent()

    /**
     * Views must be bound before chips and prefs touch them. diffGroup.check in loadPrefsIntoUi
     * can fire the checked-change listener set in bindViews, which saves the tier and starts a
     * download.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        bindViews()
        setupChips()
        loadPrefsIntoUi()
        refreshState()
    }

    /**
     * Refreshes on every return to the screen, so the countdown, counters and membership line
     * reflect changes made elsewhere.
     */
    override fun onResume() {
        super.onResume()
        refreshState()
        refreshStats()
        refreshMemberStatus()
    }

    private fun bindViews() {
        toggleBtn = findViewById(R.id.toggleBtn)
        testBtn = findViewById(R.id.testBtn)
        statusText = findViewById(R.id.statusText)
        nextLockText = findViewById(R.id.nextLockText)
        intervalInput = findViewById(R.id.intervalInput)
        diffGroup = findViewById(R.id.diffGroup)
        quizStatus = findViewById(R.id.quizStatus)
        pwStatus = findViewById(R.id.pwStatus)
        statSolved = findViewById(R.id.statSolved)
        statParent = findViewById(R.id.statParent)
        statLock = findViewById(R.id.statLock)
        chip10 = findViewById(R.id.chip10); chip15 = findViewById(R.id.chip15)
        chip30 = findViewById(R.id.chip30); chip60 = findViewById(R.id.chip60)
        memberStatusText = findViewById(R.id.memberStatusText)
        memberBtn = findViewById(R.id.memberBtn)
        memberBtn.setOnClickListener { showMemberDialog() }

        toggleBtn.setOnClickListener {
            if (Prefs.getGuardianRunning(this)) stopGuardian() else startGuardian()
        }
        testBtn.setOnClickListener { showTestLock() }
        findViewById<Button>(R.id.pwBtn).setOnClickListener { startPasswordFlow() }
        findViewById<Button>(R.id.downloadBtn).setOnClickListener { downloadTier() }
        findViewById<Button>(R.id.usageBtn).setOnClickListener { startUsageFlow() }

        // Every tier change is saved at once and the new tier's bank is downloaded, with no
        // separate confirm step.
        diffGroup.setOnCheckedChangeListener { _, _ -> saveTier(); downloadTier() }
    }

    /** 快捷分钟按钮 */
    private fun setupChips() {
        // Each chip writes its minutes into the input. The value is only saved when the guardian
        // starts.
        listOf(chip10 to 10, chip15 to 15, chip30 to 30, chip60 to 60).forEach { (btn, v) ->
            btn.setOnClickListener { intervalInput.setText(v.toString()); highlightChips() }
        }
    }

    /**
     * Text that is not a number counts as 0, which clears every chip. Typing by hand does not call
     * this, so the highlight only updates on chip taps and on load.
     */
    private fun highlightChips() {
        val v = intervalInput.text.toString().toIntOrNull() ?: 0
        chip10.isSelected = v == 10; chip15.isSelected = v == 15
        chip30.isSelected = v == 30; chip60.isSelected = v == 60
    }

    private fun loadPrefsIntoUi() {
        intervalInput.setText(Prefs.getIntervalMin(this).toString())
        diffGroup.check(tierToRadio(Prefs.getQuizTier(this)))
        pwStatus.text = if (Prefs.isPasswordSet(this)) "已设置 · 请牢记" else "尚未设置 · 6 位数字"
        highlightChips()
        refreshQuizStatus()
    }

    /** 当前选中的细分级别（直接就是题库档名） */
    private fun currentTier(): String = tierIdMap[diffGroup.checkedRadioButtonId] ?: "1-2年级普通"

    /**
     * Reverse lookup by value; a stored name that matches no button selects tier1.
     */
    private fun tierToRadio(tier: String): Int =
        tierIdMap.entries.firstOrNull { it.value == tier }?.key ?: R.id.tier1

    /** 由档名推导难度档位：LOW / MID / HIGH */
    private fun tierToDifficulty(tier: String): String = when {
        tier.startsWith("1-2") -> "LOW"
        tier.startsWith("3-4") -> "MID"
        else -> "HIGH"   // 其余各档
    }

    /**
     * Stores the tier and its derived difficulty together, so the two always match.
     */
    private fun saveTier() {
        val tier = currentTier()
        Prefs.setQuizTier(this, tier)
        Prefs.setDifficulty(this, tierToDifficulty(tier))
    }

    /**
     * Reads only the local cache through QuizRepo.load; an empty list is shown as not downloaded.
     */
    private fun refreshQuizStatus() {
        val tier = Prefs.getQuizTier(this)
        val q = QuizRepo.load(this, tier)
        quizStatus.text = if (q.isNotEmpty()) "已缓存 ${q.size} 题" else "未下载（可用内置题兜底）"
    }

    /**
     * The download runs off the main thread. Quick tier changes start overlapping threads, and
     * only one whose tier is still selected when it ends reports its result.
     */
    private fun downloadTier() {
        val tier = currentTier()
        quizStatus.text = "更新中…"
        Thread {
            val ok = QuizRepo.download(this, tier)
            runOnUiThread {
                if (tier != currentTier()) return@runOnUiThread
                if (ok) {
                    quizStatus.text = "已缓存 ${QuizRepo.load(this, tier).size} 题"
                    toast("题库更新成功")
                } else {
                    quizStatus.text = "更新失败（检查地址/网络）"
                    toast("题库更新失败，请检查服务器地址或网络")
                }
            }
        }.start()
    }

    /**
     * The start flow only runs after the background membership check passes.
     */
    private fun startGuardian() = memberGate { passed -> if (passed) startGuardianFlow() }

    /**
     * Order matters here. The password must exist so the guardian can later be stopped, and the
     * overlay permission is needed for the lock to draw. Without the overlay, the overlay
     * launcher's callback resumes at the battery step.
     */
    private fun startGuardianFlow() {
        if (!Prefs.isPasswordSet(this)) {
            toast("请先设置 6 位家长密码"); return
        }
        if (!Settings.canDrawOverlays(this)) {
            toast("需要悬浮窗权限，请在系统弹窗中允许")
            continueAfterOverlay = ::guideBatteryWhitelistStep
            requestOverlayPermission(); return
        }
        ensureNotifPermission()

        // ① 必启：电池白名单（最重要，决定能否常驻拉起弹窗）
        guideBatteryWhitelistStep()
    }

    // ====== ① 电池白名单（必启） ======
    private fun guideBatteryWhitelistStep() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            guideAutostartStep(); return          // 已开 → 跳到 ②
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle("必须开启电池白名单")
            .setMessage(
                "【为什么】不开启的话，手机后台清理会杀掉守护服务，答题锁弹不出来。\n\n" +
                "【怎么开】点「去设置」跳到系统设置后，把本应用设为「无限制 / 允许后台运行」。\n\n" +
                "【注意】未开启电池白名单，将无法开启守护。"
            )
            .setPositiveButton("去设置", null)
            .setNegativeButton("取消", null)
            .create()
        // The builder's null listeners are replaced here so each button controls its own dismiss
        // and next step.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                dlg.dismiss()
                try {
                    batteryGuideLauncher.launch(
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    )
                } catch (e: Exception) {
                    toast("请在 系统设置→电池 中允许本应用后台运行后再开启守护")
                }
            }
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { dlg.dismiss() }
        }
        dlg.show()
    }

    /** 从电池白名单页返回后回调：没开就警告并再次引导，开了继续 */
    private fun onBatteryGuideReturn() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            toast("未开启电池白名单，暂时无法开启守护")
            guideBatteryWhitelistStep()
        } else {
            guideAutostartStep()
        }
    }

    // ====== ② 自启动（仅提示一次） ======
    private fun guideAutostartStep() {
        // Shown once only: after either button stores the flag, later starts go straight to
        // doStartGuardian.
        if (Prefs.getAutostartGuided(this)) { doStartGuardian(); return }
        val brand = detectBrand()
        val dlg = AlertDialog.Builder(this)
            .setTitle("开启开机自启")
            .setMessage(
                "【为什么】开启后，手机重启时会自动恢复守护，不用每次重启后手动再开。\n\n" +
                "【怎么开】$brand 设置路径：\n${brandGuideText(brand)}\n\n" +
                "点「去设置」跳转后即开启守护；不想开启可点「跳过」。"
            )
            .setPositiveButton("去设置", null)
            .setNegativeButton("跳过", null)
            .create()
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                dlg.dismiss()
                Prefs.setAutostartGuided(this, true)
                // The guardian starts before the settings page opens, so it is already running
                // even if the user never comes back to this screen.
                doStartGuardian()                 // 立即开启守护
                openSystemSettingPage()           // 并跳到系统设置页
            }
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                dlg.dismiss()
                Prefs.setAutostartGuided(this, true)
                doStartGuardian()                 // 跳过自启动也直接开启
            }
        }
        dlg.show()
    }

    /**
     * Substring match on the lowercased manufacturer; the first matching branch wins, and unknown
     * makers fall to the generic label.
     */
    private fun detectBrand(): String {
        val m = Build.MANUFACTURER.lowercase()
        return when {
            m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") -> "小米/红米"
            m.contains("oppo") || m.contains("realme") || m.contains("oneplus") -> "OPPO/一加/realme"
            m.contains("vivo") || m.contains("iqoo") -> "vivo/iQOO"
            m.contains("huawei") || m.contains("honor") -> "华为/荣耀"
            m.contains("samsung") -> "三星"
            else -> "其它Android"
        }
    }

    /**
     * Keys must equal detectBrand's labels exactly. Any label without an entry gets the generic
     * search hint.
     */
    private fun brandGuideText(brand: String): String = when (brand) {
        "小米/红米" -> "① 设置 → 应用设置 → 应用管理\n② 找到本应用 → 打开「自启动」\n③ 返回 → 省电策略 → 选「无限制」"
        "OPPO/一加/realme" -> "① 设置 → 应用 → 应用管理\n② 打开「自启动」\n③ 设置 → 电池 → 更多设置 → 应用耗电管理 → 允许「后台运行」"
        "vivo/iQOO" -> "① 设置 → 电池 → 后台耗电管理 → 选「允许后台高耗电」\n② 设置 → 应用与权限 → 权限管理 → 自启动 → 打开"
        "华为/荣耀" -> "① 设置 → 应用 → 应用启动管理\n② 找到本应用 → 关闭「自动管理」\n③ 手动打开：自启动 / 关联启动 / 后台活动"
        "三星" -> "① 设置 → 电池 → 后台使用限制 → 设为「不受限制」\n② 或：设置 → 应用 → 本应用 → 电池 → 不受限制"
        else -> "各品牌路径不同：请在手机设置里搜「自启动」，把本应用设为允许；\n并把「电池/后台」设为无限制。"
    }

    /**
     * Tries the maker-specific component first. If it is missing or refused, startActivity throws
     * and this falls back to the app's details page.
     */
    private fun openSystemSettingPage() {
        val brand = detectBrand()
        val target = brandStartupIntent(brand)
        if (target != null) {
            try {
                val intent = Intent()
                intent.setClassName(target.first, target.second)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent); return
            } catch (_: Exception) {}
        }
        openAppDetailSettings()
    }

    /** 各品牌自启动管理页的（包名, 类名） */
    private fun brandStartupIntent(brand: String): Pair<String, String>? = when (brand) {
        "华为/荣耀" -> "com.huawei.systemmanager" to
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
        "OPPO/一加/realme" -> "com.coloros.safecenter" to
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"
        "vivo/iQOO" -> "com.vivo.permissionmanager" to
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
        "小米/红米" -> "com.miui.securitycenter" to
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
        else -> null
    }

    private fun openAppDetailSettings() {
        try {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")))
        } catch (e: Exception) { toast("请到 系统设置 → 应用 里手动开启") }
    }

    /**
     * The interval is clamped to 1–180 minutes, and text that is not a number gives 15. For
     * example, "0" becomes 1, "500" becomes 180 and "abc" becomes 15. The input is rewritten with
     * the value actually used. The next lock time is now plus interval × 60000 ms, so 15 gives
     * 900000 ms. The running flag and next lock time are stored before the START intent and
     * Watchdog.schedule.
     */
    private fun doStartGuardian() {
        val interval = intervalInput.text.toString().toIntOrNull()?.coerceIn(1, 180) ?: 15
        intervalInput.setText(interval.toString())
        Prefs.setIntervalMin(this, interval)
        saveTier()
        Prefs.setGuardianRunning(this, true)
        Prefs.setNextLockAt(this, System.currentTimeMillis() + interval * 60_000L)
        startService(Intent(this, GuardianService::class.java).setAction("com.selvario.guardianquiz.action.START"))
        Watchdog.schedule(this)
        refreshState()
        toast("守护已开启，${interval} 分钟后弹出答题锁")
    }

    /** 无密码时直接停止，否则需输入家长密码 */
    private fun stopGuardian() {
        if (Prefs.isPasswordSet(this)) { showPasswordToStopDialog(); return }
        reallyStopGuardian()
    }

    /** 输入家长密码才能停止守护 */
    private fun showPasswordToStopDialog() {
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; hint = "家长密码" }
        val dlg = AlertDialog.Builder(this)
            .setTitle("停止守护").setMessage("输入家长密码才能停止")
            .setView(input).setPositiveButton("停止", null).setNegativeButton("取消", null).create()
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pwd = input.text.toString().trim()
                // A wrong password keeps the dialog open with an inline error, because this
                // listener replaced the default auto-dismiss.
                if (Prefs.verifyPassword(this, pwd)) { dlg.dismiss(); reallyStopGuardian() }
                else input.error = "密码错误"
            }
        }
        dlg.show()
    }

    /**
     * Clears the running flag first, then sends STOP and cancels the Watchdog, so the stored state
     * already reads stopped when they act.
     */
    private fun reallyStopGuardian() {
        Prefs.setGuardianRunning(this, false)
        startService(Intent(this, GuardianService::class.java).setAction("com.selvario.guardianquiz.action.STOP"))
        Watchdog.cancel(this)
        refreshState()
        toast("守护已停止")
    }

    /** 测试弹窗 */
    private fun showTestLock() = memberGate { passed -> if (passed) startTestLock() }

    /** 开始测试弹窗 */
    private fun startTestLock() {
        // Without the overlay permission, the permission page opens instead. On return, the
        // overlay launcher callback shows the test lock.
        if (!Settings.canDrawOverlays(this)) { continueAfterOverlay = ::startTestLock; requestOverlayPermission(); return }
        // The overlay is attached to the application context rather than this activity.
        LockOverlayManager.attach(applicationContext)
        LockOverlayManager.setOnUnlocked { /* 测试时解锁后不做任何处理 */ }
        LockOverlayManager.show()
    }

    // ====== 权限 ======
    private fun requestOverlayPermission() {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName"))
        try { overlayPermLauncher.launch(intent) }
        catch (e: Exception) { toast("请手动到 设置→应用→悬浮窗 开启") }
    }

    /**
     * The runtime notification permission exists only from API 33, so older devices skip the
     * request.
     */
    private fun ensureNotifPermission() {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // ====== 状态刷新 ======
    private fun refreshState() {
        val running = Prefs.getGuardianRunning(this)
        toggleBtn.text = if (running) "停止守护" else "开启守护"
        statusText.text = if (running) "守护中" else "未开启"
        val at = Prefs.getNextLockAt(this)
        nextLockText.text = if (running && at > 0) {
            val mins = ((at - System.currentTimeMillis()) / 60_000).coerceAtLeast(0)
            "下次弹出：约 $mins 分钟后"
        } else "开启后每隔设定时间弹出全屏答题锁"
    }

    /**
     * Counters are read from Prefs under the keys "solved", "parent" and "lock".
     */
    private fun refreshStats() {
        statSolved.text = Prefs.getStat(this, "solved").toString()
        statParent.text = Prefs.getStat(this, "parent").toString()
        statLock.text = Prefs.getStat(this, "lock").toString()
    }

    private fun startPasswordFlow() {
        if (Prefs.isPasswordSet(this)) showVerifyOldDialog() else showSetPasswordDialog()
    }

    /**
     * The current password must pass the six-character check and the Prefs check before the
     * new-password dialog opens.
     */
    private fun showVerifyOldDialog() {
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; hint = "输入当前密码" }
        val dlg = AlertDialog.Builder(this)
            .setTitle("修改密码").setView(input)
            .setPositiveButton("下一步", null).setNegativeButton("取消", null).create()
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val old = input.text.toString().trim()
                if (old.length == 6 && Prefs.verifyPassword(this, old)) {
                    dlg.dismiss(); showSetPasswordDialog()
                } else input.error = "密码错误"
            }
        }
        dlg.show()
    }

    private fun showSetPasswordDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; hint = "6 位数字密码"
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle("设置密码").setView(input)
            .setPositiveButton("保存", null).setNegativeButton("取消", null).create()
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pwd = input.text.toString().trim()
                // Accepts exactly six digits after trimming; anything else keeps the dialog open
                // with an error.
                if (pwd.length == 6 && pwd.all { it.isDigit() }) {
                    Prefs.setPassword(this, pwd)
                    dlg.dismiss(); pwStatus.text = "已设置 · 请牢记"
                    toast("密码已保存")
                } else input.error = "请输入 6 位数字"
            }
        }
        dlg.show()
    }

    /** 使用说明（需输入家长密码才能查看） */
    private fun startUsageFlow() {
        if (!Prefs.isPasswordSet(this)) {
            toast("请先设置 6 位家长密码"); startPasswordFlow(); return
        }
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "家长密码"
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle("查看使用说明").setMessage("输入家长密码后才能查看")
            .setView(input).setPositiveButton("查看", null).setNegativeButton("取消", null).create()
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pwd = input.text.toString().trim()
                if (Prefs.verifyPassword(this, pwd)) { dlg.dismiss(); showUsageDialog() }
                else input.error = "密码错误"
            }
        }
        dlg.show()
    }

    /** 弹出使用说明（滚动展示长文） */
    private fun showUsageDialog() {
        // Padding of 20 dp is converted to pixels; for example, density 2.75 gives 55 px.
        val padPx = (20 * resources.displayMetrics.density).toInt()
        val tv = TextView(this).apply {
            text = usageText
            textSize = 14f
            setTextColor(0xFF2A3350.toInt())
            setLineSpacing(0f, 1.15f)
            setPadding(padPx, padPx, padPx, padPx)
        }
        val scroll = ScrollView(this).apply { addView(tv) }
        AlertDialog.Builder(this)
            .setTitle("使用说明")
            .setView(scroll)
            .setPositiveButton("知道了", null)
            .show()
    }

    // ====== 会员 ======

    /** 校验/注册会员，校验通过后回调 onPass(true)；未通过给出提示。 */
    private fun memberGate(onPass: (Boolean) -> Unit) {
        memberStatusText.text = "校验中…"
        Thread {
            val checked = MemberApi.check(this)
            val st = if (checked == null || !checked.registered) MemberApi.register(this) else checked
            runOnUiThread {
                if (st == null) {
                    memberStatusText.text = "会员状态获取失败 · 需联网"
                    toast("无法连接服务器验证会员，请检查网络")
                    onPass(false)
                } else {
                    refreshMemberUi(st)
                    if (st.canUse) onPass(true)
                    else {
                        continueAfterActivate = { onPass(true) }
                        showMemberDialog()
                    }
                }
            }
        }.start()
    }

    /** 仅刷新会员状态行 */
    private fun refreshMemberStatus() {
        Thread {
            val checked = MemberApi.check(this)
            val st = if (checked == null || !checked.registered) MemberApi.register(this) else checked
            runOnUiThread {
                if (st == null) memberStatusText.text = "会员状态获取失败 · 需联网"
                else refreshMemberUi(st)
            }
        }.start()
    }

    /**
     * Membership wins over trial, and trial wins over the ended message.
     */
    private fun refreshMemberUi(st: MemberApi.Status) {
        memberStatusText.text = when {
            st.isMember -> "会员 · 到期 ${fmtDate(st.memberExpire)}"
            st.inTrial -> "试用中 · 剩 ${daysLeft(st.trialEnd)} 天"
            else -> "试用已结束 · 需开通会员"
        }
    }

    /** 弹出开通会员对话框（卡密） */
    private fun showMemberDialog() {
        val input = EditText(this).apply { hint = "输入卡密（如 XXXX-XXXX-XXXX-XXXX）" }
        val dlg = AlertDialog.Builder(this)
            .setTitle("开通会员")
            .setMessage("试用已结束，开通会员后才能继续使用守护。\n\n8 元 = 30 天。\n\n请粘贴或输入你购买的卡密：")
            .setView(input)
            .setPositiveButton("确认开通", null)
            .setNeutralButton("去购买卡密", null)
            .setNegativeButton("取消", null)
            .create()
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val card = input.text.toString().trim()
                // An empty card keeps the dialog open; only a non-empty card dismisses it and
                // activates.
                if (card.isEmpty()) { input.error = "请输入卡密"; return@setOnClickListener }
                dlg.dismiss(); doActivate(card)
            }
            dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                dlg.dismiss(); openBuyPage()
            }
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { dlg.dismiss() }
        }
        dlg.show()
    }

    /**
     * The server message is always shown. On success the status line is refreshed and any action
     * held by memberGate runs once.
     */
    private fun doActivate(card: String) {
        memberStatusText.text = "开通中…"
        Thread {
            val (ok, msg) = MemberApi.activate(this, card)
            runOnUiThread {
                toast(msg)
                if (ok) { refreshMemberStatus(); continueAfterActivate?.invoke(); continueAfterActivate = null }
            }
        }.start()
    }

    private fun openBuyPage() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/item/sample")))
        } catch (e: Exception) { toast("无法打开购买页") }
    }

    /**
     * The value is Unix seconds, multiplied by 1000 for Date and formatted in the device time
     * zone; 0 or less shows a dash.
     */
    private fun fmtDate(unix: Long): String {
        if (unix <= 0) return "—"
        return SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date(unix * 1000))
    }

    /**
     * Rounds up to whole days, so 86400 seconds left gives 1, 90000 seconds gives 2, and anything
     * already past gives 0.
     */
    private fun daysLeft(unix: Long): Int {
        val sec = unix - System.currentTimeMillis() / 1000
        return if (sec <= 0) 0 else Math.ceil(sec / 86400.0).toInt()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
