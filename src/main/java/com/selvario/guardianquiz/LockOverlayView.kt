/*
 * Builds, entirely in code, a full-screen lock overlay: the user must answer one quiz question, or
 * a parent must enter a six-digit password, before the overlay reports that it is unlocked.
 * Construction reads the quiz tier, the questions and the difficulty once, and hands them to a
 * QuizEngine. That engine then supplies the current question, the swap count and the swap wait
 * deadline. A main-thread Handler drives a one-second ticker that keeps the swap button in step
 * with that deadline. Both unlock paths stop the ticker and then call
 * LockOverlayManager.notifyUnlocked. The question panel and the parent panel share one screen, and
 * visibility switching decides which of them is shown.
 */
package com.selvario.guardianquiz

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * 锁屏答题界面：全屏悬浮窗根视图。使用纯代码构建。
 * 包含两个面板：答题面板与家长解锁面板。
 * 由本视图拦截 KEYCODE_BACK 防止退出答题界面。
 */
class LockOverlayView(context: Context) : FrameLayout(context) {

    /**
     * Prefs and QuizRepo are always given the application context, not the view's own context.
     */
    private val appCtx: Context = context.applicationContext
    /**
     * The handler is bound to the main looper, so the ticker and the delayed unlock run on the UI
     * thread, where these views may be changed.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * These are read only once, when the object is constructed. A settings change made while the
     * overlay is up does not reach this instance. Kotlin runs property initializers in declaration
     * order before the init block, so engine already exists when renderQuestion first runs.
     */
    private val quizTier = Prefs.getQuizTier(appCtx)
    private val questions = QuizRepo.load(appCtx, quizTier)
    private val engine = QuizEngine(Difficulty.from(Prefs.getDifficulty(appCtx)),
        questions)

    /**
     * Every lateinit view below is assigned during buildUi or one of the panel builders. Reading
     * one before buildUi has run throws UninitializedPropertyAccessException.
     */
    private lateinit var scrollView: ScrollView
    private lateinit var questionPanel: LinearLayout
    private lateinit var parentPanel: LinearLayout

    private lateinit var questionText: TextView
    private lateinit var countLabel: TextView
    private lateinit var questionTag: TextView
    private lateinit var feedback: TextView
    private lateinit var waitNote: TextView
    private lateinit var swapBtn: Button

    private lateinit var answerInput: EditText
    private lateinit var parentPassInput: EditText
    private lateinit var parentError: TextView

    /** Set by a right answer, so the 700 ms before the unlock counts and unlocks only once. */
    private var unlockPending = false

    /**
     * The ticker refreshes the swap button and the note, then reschedules itself one second later
     * only while the deadline is still ahead. Its last run therefore sees the deadline as passed
     * and restores the button before the loop stops.
     */
    private val ticker = object : Runnable {
        override fun run() {
            updateWaitState()
            if (System.currentTimeMillis() < engine.waitUntil) {
                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * buildUi must run before showQuestionPanel and renderQuestion, because both of those touch
     * lateinit views.
     */
    init {
        setBackgroundColor(Color.parseColor("#2A3350"))
        buildUi()
        showQuestionPanel()
        renderQuestion()
        // The first ticker run sets the swap button from whatever wait the engine reports at
        // start-up.
        handler.post(ticker)
    }

    /**
     * The result is truncated toward zero. At density 2.75, dp(24) gives 66, and dp(5) gives 13
     * (13.75 truncated).
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Returns a solid rounded rectangle. It is used as the background of the panels, inputs and
     * buttons.
     */
    private fun shape(color: String, radiusDp: Int): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dp(radiusDp).toFloat()
            setColor(Color.parseColor(color))
        }
    }

    /**
     * The view tree is this FrameLayout, then a ScrollView, then a vertical root column. The
     * column holds the title, the subtitle, the question panel, the parent panel and the
     * parent-unlock button. Both panels are always attached, and visibility alone picks which one
     * shows.
     */
    private fun buildUi() {
        val pad = dp(24)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, dp(64), pad, dp(40))
        }
        // This is kept in a field so that scrollToInput can scroll it when an input gains focus.
        scrollView = ScrollView(context).apply {
            // isFillViewport stretches root to the full viewport height, so its CENTER gravity can
            // centre the content when the content is shorter than the screen.
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
        }
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT))
        scrollView.addView(root, LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT))

        root.addView(TextView(context).apply {
            text = "休息一下，先答对一题"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        root.addView(TextView(context).apply {
            text = "手机休息时间到啦，答对这道小学题，才能继续玩。"
            setTextColor(Color.parseColor("#C6CDDB"))
            textSize = 13f
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })

        // The field must be assigned before buildQuestionPanel runs, because that method adds its
        // children to questionPanel.
        questionPanel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = shape("#FFFFFF", 20)
            setPadding(dp(22), dp(22), dp(22), dp(22))
        }
        root.addView(questionPanel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(26) })
        buildQuestionPanel()

        // As with questionPanel, the field is set before buildParentPanel fills it.
        parentPanel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = shape("#FFFFFF", 20)
            setPadding(dp(22), dp(22), dp(22), dp(22))
        }
        root.addView(parentPanel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(26) })
        buildParentPanel()

        root.addView(Button(context).apply {
            text = "家长解锁"
            textSize = 15f
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                // A 999dp radius is far more than half the 48dp button height, so both ends come
                // out fully round.
                cornerRadius = dp(999).toFloat()
                setColor(Color.parseColor("#33FFFFFF"))
                setStroke(dp(1), Color.parseColor("#55FFFFFF"))
            }
            // This only switches to the parent panel. Going back happens through the 返回题目 button
            // in that panel.
            setOnClickListener { showParentPanel() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48))
            .apply { topMargin = dp(26); gravity = Gravity.CENTER })
    }

    private fun buildQuestionPanel() {
        val top = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        questionTag = TextView(context).apply {
            text = "数学"
            setTextColor(Color.parseColor("#FF6B57"))
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            background = shape("#FFF0EC", 999)
            setPadding(dp(14), dp(5), dp(14), dp(5))
        }
        countLabel = TextView(context).apply {
            text = "第 1 题"
            setTextColor(Color.parseColor("#8A93A8"))
            textSize = 12f
            gravity = Gravity.END
        }
        top.addView(questionTag)
        // A zero width with weight 1 lets the label take all the space left after the tag, which
        // pushes its text to the right edge.
        top.addView(countLabel, LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { gravity = Gravity.END })
        questionPanel.addView(top)

        questionText = TextView(context).apply {
            textSize = 30f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor("#2A3350"))
            gravity = Gravity.CENTER
        }
        questionPanel.addView(questionText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) })

        questionPanel.addView(TextView(context).apply {
            text = "输入答案后点「确定」"
            setTextColor(Color.parseColor("#9AA1B5"))
            textSize = 12f
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })

        answerInput = EditText(context).apply {
            // This is only the starting keyboard type. applyInputMode replaces it for every
            // question that is rendered.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            textSize = 22f
            gravity = Gravity.CENTER
            hint = "答案"
            background = shape("#FBF7EE", 12)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setTextColor(Color.parseColor("#2A3350"))
            imeOptions = EditorInfo.IME_ACTION_DONE
            // The keyboard Done action submits exactly as the 确定 button does, and consumes only
            // that action.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) { submitAnswer(); true } else false
            }
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) scrollToInput(v)
            }
        }
        questionPanel.addView(answerInput, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })

        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(Button(context).apply {
            text = "确定"
            textSize = 16f
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = shape("#2BB3A3", 14)
            setOnClickListener { submitAnswer() }
        }, LinearLayout.LayoutParams(0, dp(52), 1f).apply { rightMargin = dp(10) })
        // The button is kept in a field because updateWaitState disables it and changes its label
        // during a wait.
        swapBtn = Button(context).apply {
            text = "换一题"
            textSize = 16f
            isAllCaps = false
            setTextColor(Color.parseColor("#2A3350"))
            background = shape("#F3ECDC", 14)
            setOnClickListener { swapQuestion() }
        }
        row.addView(swapBtn, LinearLayout.LayoutParams(0, dp(52), 1f))
        questionPanel.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })

        // The note stays empty until updateWaitState fills it in or hides it.
        waitNote = TextView(context).apply {
            textSize = 12.5f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor("#F5A623"))
            gravity = Gravity.CENTER
        }
        questionPanel.addView(waitNote, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })

        // Each message sets its own colour: red for errors and teal for success.
        feedback = TextView(context).apply {
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        questionPanel.addView(feedback, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
    }

    private fun buildParentPanel() {
        parentPanel.addView(TextView(context).apply {
            text = "家长解锁"
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor("#2A3350"))
            gravity = Gravity.CENTER
        })
        parentPanel.addView(TextView(context).apply {
            text = "请输入 6 位数字密码"
            textSize = 13f
            setTextColor(Color.parseColor("#8A93A8"))
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })

        // The error stays hidden until a failed attempt. Both panel switches hide it again.
        parentError = TextView(context).apply {
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor("#FF6B57"))
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        parentPanel.addView(parentError, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })

        parentPassInput = EditText(context).apply {
            // The number-password variation masks the typed digits.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            textSize = 24f
            gravity = Gravity.CENTER
            hint = "6 位密码"
            background = shape("#FBF7EE", 12)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setTextColor(Color.parseColor("#2A3350"))
            imeOptions = EditorInfo.IME_ACTION_DONE
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) { tryParentUnlock(); true } else false
            }
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) scrollToInput(v)
            }
        }
        parentPanel.addView(parentPassInput, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })

        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(Button(context).apply {
            text = "确认"
            textSize = 16f
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = shape("#FF6B57", 14)
            setOnClickListener { tryParentUnlock() }
        }, LinearLayout.LayoutParams(0, dp(52), 1f).apply { rightMargin = dp(10) })
        row.addView(Button(context).apply {
            text = "返回题目"
            textSize = 16f
            isAllCaps = false
            setTextColor(Color.parseColor("#2A3350"))
            background = shape("#F3ECDC", 14)
            setOnClickListener { showQuestionPanel() }
        }, LinearLayout.LayoutParams(0, dp(52), 1f))
        parentPanel.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
    }

    /**
     * The answer already typed is kept here. Only renderQuestion and a wrong answer clear it.
     */
    private fun showQuestionPanel() {
        questionPanel.visibility = View.VISIBLE
        parentPanel.visibility = View.GONE
        parentError.visibility = View.GONE
        answerInput.requestFocus()
    }

    /**
     * The password field is cleared every time this panel opens, so an earlier attempt never
     * carries over.
     */
    private fun showParentPanel() {
        parentPanel.visibility = View.VISIBLE
        questionPanel.visibility = View.GONE
        parentError.visibility = View.GONE
        parentPassInput.text.clear()
        parentPassInput.requestFocus()
    }

    /**
     * Everything is taken from engine.current. Both init and swapQuestion call this method, and it
     * resets the feedback and the answer field each time.
     */
    private fun renderQuestion() {
        questionText.text = engine.current.text
        val len = engine.current.text.length
        // Longer text gets a smaller font. A 31-character question is drawn at 20sp, a
        // 61-character one at 16sp, and one of 30 or fewer characters at 30sp.
        questionText.textSize = when {
            len > 60 -> 16f
            len > 30 -> 20f
            else -> 30f
        }
        // changeCount is zero-based. Before any swap the label reads 第 1 题, and after two swaps it
        // reads 第 3 题.
        countLabel.text = "第 ${engine.changeCount + 1} 题"
        applyInputMode(engine.current.answer)
        feedback.text = ""
        answerInput.text.clear()
    }

    private fun applyInputMode(answer: String) {
        // 纯数字（可带小数）答案视为数学题，否则为英语单词题
        if (Regex("^[0-9]+(\\.[0-9]+)?$").matches(answer)) {
            answerInput.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            answerInput.hint = "答案（只填数字）"
            questionTag.text = "数学"
        } else {
            answerInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            answerInput.hint = "答案（英文单词，不区分大小写）"
            questionTag.text = "英语"
        }
    }

    /**
     * This is called by the ticker. It only reflects the engine's deadline in the UI and never
     * changes that deadline.
     */
    private fun updateWaitState() {
        val ms = engine.waitUntil - System.currentTimeMillis()
        if (ms > 0) {
            swapBtn.isEnabled = false
            // The seconds are rounded up so the label never shows 0 while the button is still
            // disabled. For example, ms = 4500 gives 4 + 1 = 5, and ms = 999 gives 0 + 1 = 1.
            val sec = (ms / 1000) + 1
            swapBtn.text = "等待 $sec 秒"
            waitNote.text = "连续换题已达上限，等待 5 分钟后再换。期间可回答当前题目。"
            waitNote.visibility = View.VISIBLE
        } else {
            swapBtn.isEnabled = true
            swapBtn.text = "换一题"
            waitNote.visibility = View.GONE
        }
    }

    /**
     * The result of trySwap is not used. The view re-renders whatever engine.current now holds.
     */
    private fun swapQuestion() {
        engine.trySwap()
        renderQuestion()
        // Removing the pending ticker before posting a new one keeps a single loop running.
        // Without it, two loops would each repost every second. Posting right away shows a newly
        // started wait at once.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    private fun submitAnswer() {
        // Once a right answer has started the delayed unlock, a second submit does nothing.
        if (unlockPending) return
        // Input is trimmed, so an answer made only of spaces counts as empty and never reaches
        // checkAnswer.
        val input = answerInput.text.toString().trim()
        if (input.isEmpty()) {
            feedback.text = "请先输入答案"
            feedback.setTextColor(Color.parseColor("#FF6B57"))
            return
        }
        val ok = engine.checkAnswer(input)
        if (ok) {
            feedback.text = "答对啦！继续玩吧"
            feedback.setTextColor(Color.parseColor("#2BB3A3"))
            unlockPending = true
            Prefs.bumpStat(appCtx, "solved")
            // The countdown stops so that the ticker no longer changes the button while the unlock
            // is pending.
            handler.removeCallbacks(ticker)
            // 延迟解锁，让用户看到“答对啦”反馈
            handler.postDelayed({ LockOverlayManager.notifyUnlocked() }, 700)
        } else {
            feedback.text = "不对哦，再想想～"
            feedback.setTextColor(Color.parseColor("#FF6B57"))
            // After a wrong answer the field is cleared and focused again, ready for the next try
            // at the same question.
            answerInput.text.clear()
            answerInput.requestFocus()
        }
    }

    /**
     * The scroll is posted to the ScrollView's queue, so it runs after pending work such as
     * layout. The target is the input's bottom edge in the scroll content (its panel's top plus
     * its own bottom) plus 24dp of margin.
     */
    private fun scrollToInput(v: View) {
        scrollView.post {
            val target = (v.parent as View).top + v.bottom + dp(24)
            scrollView.smoothScrollTo(0, target)
        }
    }

    private fun tryParentUnlock() {
        val input = parentPassInput.text.toString().trim()
        // The && short-circuits, so verifyPassword is called only when the input is exactly six
        // characters long. For example, "12345" fails without touching Prefs.
        val ok = input.length == 6 && Prefs.verifyPassword(appCtx, input)
        if (ok) {
            Prefs.bumpStat(appCtx, "parent")
            // Stopping the ticker here matches the quiz path before the unlock is reported.
            handler.removeCallbacks(ticker)
            // 直接解锁，无需延迟反馈
            LockOverlayManager.notifyUnlocked()
        } else {
            parentError.text = "密码错误或长度不为 6 位"
            parentError.visibility = View.VISIBLE
            // The error message stays visible, and only the field is cleared for the next attempt.
            parentPassInput.text.clear()
        }
    }

    /** 拦截 BACK 键，防止用户退出答题界面。 */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Returning true consumes both the down and the up Back events before any child sees them.
        // Every other key goes on to super, so typing in the inputs works as normal.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // 只拦截，不允许退出（家长解锁请走屏幕上的「家长解锁」按钮）。
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
