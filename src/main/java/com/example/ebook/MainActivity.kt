/*
 * Hosts a two-page ViewPager2 that only the bottom bar can switch, plus a four-step filter (school
 * year, system, grade, subject) whose chosen tag ids go into tags and are posted as
 * BookSearchApiEvent. The sticky TagSetEvent fills tagMap with label-to-id pairs and wires the
 * spinner listeners; each selection stores an id, greys out its own spinner and enables the next
 * one. SwitchPageEvent changes pages by simulating a bottom-bar click, so both paths share one set
 * of UI updates. EventBus registration lasts only from onStart to onStop, and on creation the
 * ownBooks list stored in Hawk is checked against folders on disk.
 */
package com.example.ebook

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.example.ebook.util.event.BookSearchApiEvent
import com.example.ebook.util.event.SwitchPageEvent
import com.example.ebook.util.event.TagSetEvent
import com.example.ebook.view.DashboardFragment
import com.example.ebook.view.MainBookFragment
import com.orhanobut.hawk.Hawk
import com.skydoves.powerspinner.PowerSpinnerView
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : FragmentActivity(),View.OnClickListener{

    /**
     * Becomes true only when the subject spinner, the last step, gets a selection; onClick on
     * tv_search reads it to decide whether to post a search or reset the filter.
     */
    private var isSearch = false
    /**
     * Four slots by position: 0 school year, 1 system, 2 grade, 3 subject, each holding a tag id
     * from tagMap. initSpinner does not clear them, so earlier ids stay until a listener
     * overwrites their slot.
     */
    val tags = arrayOf("","","","")
    /**
     * Filled from every category of the tag data, so a label that appears twice keeps the id of
     * its last occurrence. It serves both as the label-to-id lookup and as the filter in
     * checkArrayTagIsExist.
     */
    var tagMap: HashMap<String?, String?> = HashMap()

    override fun onStart() {
        super.onStart()
        // The subscribers are sticky, so the last TagSetEvent or SwitchPageEvent posted before
        // this registration is delivered as soon as it runs.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        getOldBook()

        // ----------- ViewPageAdapter -------------//
        val bookFragment = MainBookFragment()
        val myBookFragment  = DashboardFragment()
        // List order sets the page indexes, 0 for MainBookFragment and 1 for DashboardFragment,
        // which onClick and onSwitchPage rely on.
        val fragments: MutableList<Fragment> = ArrayList()
        fragments.add(bookFragment)
        fragments.add(myBookFragment)
        val myFragmentPagerAdapter =
            MyFragmentPagerAdapter(this, fragments)
        findViewById<ViewPager2>(R.id.pager).adapter = myFragmentPagerAdapter
        // With swiping off, a page change can only come through onClick, which keeps the title,
        // tab colours and filter bar in step with the page.
        findViewById<ViewPager2>(R.id.pager).isUserInputEnabled = false

        // -------------- Init BottomBarUI & OnClickListener -------------//
        findViewById<LinearLayout>(R.id.ll_online_book).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_my_book).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_search).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_version_num).text = "ver. "+this.packageManager.getPackageInfo(packageName, 0).versionName

        // request runtime permissions
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Only the write-storage permission is checked, but all three are requested together
            // under request code 1; no result callback is handled here.
            ActivityCompat.requestPermissions(this,
                arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION"), 1)
        }

        // Page 0 shows first, so its tab starts out highlighted to match what onClick would set.
        findViewById<TextView>(R.id.btn_online_book).setTextColor(resources.getColor(
            R.color.color_tx_bottom_bar_press
        ))
        findViewById<ImageView>(R.id.icon_online_book).setImageResource(R.drawable.online_book_press_icon)
    }

    override fun onClick(v: View?) {
        // A null view gives a null id and matches no branch.
        when(v?.id){
            R.id.ll_online_book -> {
                findViewById<ViewPager2>(R.id.pager).setCurrentItem(0)
                findViewById<TextView>(R.id.tv_list_title).text = getString(R.string.btn_online_book)

                findViewById<TextView>(R.id.btn_online_book).setTextColor(getColor(R.color.color_tx_bottom_bar_press))
                findViewById<ImageView>(R.id.icon_online_book).setImageResource(R.drawable.online_book_press_icon)

                findViewById<TextView>(R.id.btn_my_book).setTextColor(getColor(R.color.color_tx_bottom_bar))
                findViewById<ImageView>(R.id.icon_my_book).setImageResource(R.drawable.my_book_icon)
                // The filter bar is shown only on page 0 and hidden again for page 1.
                findViewById<LinearLayout>(R.id.ll_filter).visibility = View.VISIBLE

            }
            R.id.ll_my_book -> {
                findViewById<ViewPager2>(R.id.pager).setCurrentItem(1)
                findViewById<TextView>(R.id.tv_list_title).text = getString(R.string.btn_my_book)

                findViewById<TextView>(R.id.btn_my_book).setTextColor(getColor(R.color.color_tx_bottom_bar_press))
                findViewById<ImageView>(R.id.icon_my_book).setImageResource(R.drawable.my_book_press_icon)

                findViewById<TextView>(R.id.btn_online_book).setTextColor(getColor(R.color.color_tx_bottom_bar))
                findViewById<ImageView>(R.id.icon_online_book).setImageResource(R.drawable.online_book_icon)
                findViewById<LinearLayout>(R.id.ll_filter).visibility = View.GONE

            }
            // When isSearch is true, the current tags are posted with false, the button reverts to
            // "清除" and isSearch is cleared. Otherwise the spinners are reset, the button is
            // disabled through setSearchBtn("清除", false) and the tags are posted with true.
            R.id.tv_search -> {
                // 狀態:清除/篩選
                if (isSearch){
                    EventBus.getDefault().post(BookSearchApiEvent(tags,false))
                    setSearchBtn("清除",true)
                    isSearch = false // 狀態為'清除'
                }else{
                    initSpinner()
                    setSearchBtn("清除",false)
                    EventBus.getDefault().post(BookSearchApiEvent(tags,true))
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onSwitchPage(event: SwitchPageEvent) {
        // Pages other than 0 and 1 are ignored; performClick goes through onClick so the tab
        // styling follows the page.
        when (event.page) {
            0 -> findViewById<LinearLayout>(R.id.ll_online_book).performClick()
            1 -> findViewById<LinearLayout>(R.id.ll_my_book).performClick()
        }
    }
    
    // -------------- Search Event ---------------------//
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onTagSetEvent(event: TagSetEvent) {
        var tagArray = ArrayList<String?>()
        // If tagInfo or its data is null, the !! throws and no spinner gets wired.
        with(event.tagInfo?.data!!) {
            for (i in 0 until size) {
                tagMap.put(this[i].label, this[i].tagId)
                // Only SchoolYear labels become items of the first spinner; the later spinners
                // take their items from resource arrays filtered against tagMap.
                if (this[i].category == "SchoolYear")
                    tagArray.add(this[i].label)
            }
        }

        // 學年
        findViewById<PowerSpinnerView>(R.id.sp_school_year).setItems(tagArray)
        initSpinner()
        // Runs after initSpinner, which enabled the button, so the button stays disabled until the
        // first selection.
        findViewById<TextView>(R.id.tv_search).isEnabled = false
        findViewById<TextView>(R.id.tv_search).setBackgroundResource(R.drawable.btn_book_search_lock)

        findViewById<PowerSpinnerView>(R.id.sp_school_year).setOnSpinnerItemSelectedListener<String> { _, _, _, newItem ->
            tags[0] = tagMap[newItem]!!
            setSpinnerEnableColor(findViewById<PowerSpinnerView>(R.id.sp_school_year),false)
            setSpinnerEnableColor(findViewById<PowerSpinnerView>(R.id.sp_school_system),true)
            setSearchBtn("清除",true)
        }

        // 學制
        findViewById<PowerSpinnerView>(R.id.sp_school_system).setOnSpinnerItemSelectedListener<String> { _, _, _, newItem ->
            when(newItem){
                "國中" -> {
                    findViewById<PowerSpinnerView>(R.id.sp_school_grade).setItems(checkArrayTagIsExist(R.array.junior_grade))
                }
                "國小"-> {
                    findViewById<PowerSpinnerView>(R.id.sp_school_grade).setItems(checkArrayTagIsExist(R.array.elementary_grade))
                }
                "高中"-> {
                    findViewById<PowerSpinnerView>(R.id.sp_school_grade).setItems(checkArrayTagIsExist(R.array.junior_grade))
                }
            }
            // The grade items are already set before this id is stored, so an unknown system label
            // has already left the grade spinner unchanged by the time the lookup can throw.
            tags[1] = tagMap[newItem]!!
            setSpinnerEnableColor(findViewById<PowerSpinnerView>(R.id.sp_school_system),false)
            setSpinnerEnableColor(findViewById<PowerSpinnerView>(R.id.sp_school_grade),true)
        }

        // 年級
        findViewById<PowerSpinnerView>(R.id.sp_school_grade).setOnSpinnerItemSelectedListener<String> { _, _, _, newItem ->
            when(findViewById<PowerSpinnerView>(R.id.sp_school_system).text.toString()) {
                "國小" -> {
                    // "一年級" and "二年級" use elementary_low_subject, the other four grades use
                    // elementary_Jr_and_high_subject, and any other label leaves the subject items
                    // as they were.
                    when(newItem){
                        "一年級"-> findViewById<PowerSpinnerView>(R.id.sp_school_subject).setItems(checkArrayTagIsExist(R.array.elementary_low_subject))
                        "三年級"-> findViewById<PowerSpinnerView>(R.id.sp_school_subject).setItems(checkArrayTagIsExist(R.array.elementary_Jr_and_high_subject))
                        "二年級"-> findViewById<PowerSpinnerView>(R.id.sp_school_subject).setItems(checkArrayTagIsExist(R.array.elementary_low_subject))
                        "五年級"-> findViewById<PowerSpinnerView>(R.id.sp_school_subject).setItems(checkArrayTagIsExist(R.array.elementary_Jr_and_high_subject))
                        "六年級"-> findViewById<PowerSpinnerView>(R.id.sp_school_subject).setItems(checkArrayTagIsExist(R.array.elementary_Jr_and_high_subject))
                        "四年級"-> findViewById<PowerSpinnerView>(R.id.sp_school_subject).setItems(checkArrayTagIsExist(R.array.elementary_Jr_and_high_subject))
                    }
                }
                "國中" -> {
                    findViewById<PowerSpinnerView>(R.id.sp_school_subject).setItems(checkArrayTagIsExist(R.array.junior_subject))
                }
                "高中" -> {
                    findViewById<PowerSpinnerView>(R.id.sp_school_subject).setItems(checkArrayTagIsExist(R.array.high_subject))
                }
            }

            tags[2] = tagMap[newItem]!!
            setSpinnerEnableColor(findViewById<PowerSpinnerView>(R.id.sp_school_grade),false)
            setSpinnerEnableColor(findViewById<PowerSpinnerView>(R.id.sp_school_subject),true)
        }

        // 科目
        findViewById<PowerSpinnerView>(R.id.sp_school_subject).setOnSpinnerItemSelectedListener<String> { _, _, _, newItem ->
            tags[3] = tagMap[newItem]!!
            setSpinnerEnableColor(findViewById<PowerSpinnerView>(R.id.sp_school_subject),false)
            // The chain is complete here; the button switches to "篩選" and the next tap on it posts
            // the search.
            isSearch = true // 狀態為'篩選'
            setSearchBtn("篩選",true)
        }
    }

    // -------------- Utils -------------//
    private fun initSpinner(){
        findViewById<PowerSpinnerView>(R.id.sp_school_year).text = "學年度"
        findViewById<PowerSpinnerView>(R.id.sp_school_system).text = "學制"
        findViewById<PowerSpinnerView>(R.id.sp_school_grade).text = "年級"
        findViewById<PowerSpinnerView>(R.id.sp_school_subject).text = "科目"

        setSpinnerEnableColor(findViewById<PowerSpinnerView>(R.id.sp_school_year),true)
        setSpinnerEnableColor(findViewById<PowerSpinnerView>(R.id.sp_school_system),false)
        setSpinnerEnableColor(findViewById<PowerSpinnerView>(R.id.sp_school_grade),false)
        setSpinnerEnableColor(findViewById<PowerSpinnerView>(R.id.sp_school_subject),false)
        setSearchBtn("清除", true)
    }

    /**
     * ("清除", true) gives the lock background, black text and an enabled button; ("清除", false)
     * gives the lock background, white text and a disabled button; "篩選" ignores isLock and gives
     * the normal background, white text and an enabled button. Any other text only changes the
     * label.
     */
    private fun setSearchBtn(text:String,isLock:Boolean){
        with(findViewById<TextView>(R.id.tv_search)){
            this.text = text
            when(text){
                "清除" -> {
                    if (isLock){
                        findViewById<TextView>(R.id.tv_search).setBackgroundResource(R.drawable.btn_book_search_lock)
                        findViewById<TextView>(R.id.tv_search).setTextColor(getColor(R.color.black))
                        findViewById<TextView>(R.id.tv_search).isEnabled = true
                    }else if (!isLock){
                        findViewById<TextView>(R.id.tv_search).setBackgroundResource(R.drawable.btn_book_search_lock)
                        findViewById<TextView>(R.id.tv_search).setTextColor(getColor(R.color.white))
                        findViewById<TextView>(R.id.tv_search).isEnabled = false
                    }
                }
                "篩選" -> {
                    findViewById<TextView>(R.id.tv_search).setBackgroundResource(R.drawable.btn_book_search)
                    findViewById<TextView>(R.id.tv_search).setTextColor(getColor(R.color.white))
                    findViewById<TextView>(R.id.tv_search).isEnabled = true
                }
            }
        }
    }

    /**
     * Disabled spinners get the non-enabled text colour and enabled ones black, which is how the
     * filter shows the one active step.
     */
    private fun setSpinnerEnableColor(spinner:PowerSpinnerView, isEnable: Boolean){
        if (!isEnable) {
            spinner.isEnabled = false
            spinner.setTextColor(getColor(R.color.color_spinner_nonable))
        } else {
            spinner.isEnabled = true
            spinner.setTextColor(getColor(R.color.black))
        }
        // When its dropdown is open, the spinner is clicked once with focusability turned on just
        // for that click and turned off again after it.
        if(spinner.isShowing) {
            spinner.setIsFocusable(true) // make spinner focusable
            spinner.performClick()
            spinner.setIsFocusable(false)
        }
    }

    /**
     * Keeps the resource labels whose tagMap value is non-null and non-empty. For example, an
     * array of ["A","B"] with A mapped to "12" and B mapped to "" returns ["A"]; before any tag
     * data arrives, the result is empty.
     */
    private fun checkArrayTagIsExist(arrayId:Int):ArrayList<String>{
        val newArray = ArrayList<String>()
        resources.getStringArray(arrayId).forEach {
            if (tagMap[it]?.isNotEmpty() == true){
                newArray.add(it)
            }
        }
        return newArray
    }

    private  fun getOldBook() {
        // The stored list defaults to empty, and only an empty list leads to the disk scan below.
        val books: ArrayList<*> = Hawk.get("ownBooks", ArrayList<Any?>())
        val externalFilesPath = "${getExternalFilesDir(Environment.getExternalStorageState())}"

        // listFiles returns null when the folder is missing, and the ?. calls then skip the whole
        // scan.
        val bookBanks: Array<File>? = File("$externalFilesPath/books/").listFiles()

        val bookLibrary = File("$externalFilesPath/myshelf/").listFiles()

        if (books.size == 0) {
            bookBanks?.forEach { bookIdDir ->
                // 有 book.json 才執行
                if (File("$bookIdDir/book.json").exists()) {
                    bookLibrary?.forEach { cover ->
                        if (cover.name.contains(bookIdDir.name)) {
                            // The text between the first "_" and the first "." is taken. For
                            // "c_123.png", head is 2, foot is 5 and the result is "123". A name
                            // with no "." gives -1 for foot, and substring then throws.
                            val head = cover.name.indexOf("_") + 1
                            val foot = cover.name.indexOf(".")
                            val isbn = cover.name.substring(head, foot)
                        }
                    }
                }
            }
            // The list is written back under the same key it was read from.
            Hawk.put("ownBooks", books)
        }
    }

    // -------------- ViewPagerAdapter -------------//
    class MyFragmentPagerAdapter(
        fragmentActivity: FragmentActivity?,
        private val mFragments: List<Fragment>
    ) :
        FragmentStateAdapter(fragmentActivity!!) {

        /**
         * Positions map straight into the list passed in, and getItemCount returns its size, so
         * the valid positions run from 0 to size minus 1.
         */
        override fun createFragment(position: Int): Fragment {
            return mFragments[position]
        }

        override fun getItemCount(): Int {
            return mFragments.size
        }
    }
}
