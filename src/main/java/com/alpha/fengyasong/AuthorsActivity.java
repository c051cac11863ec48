/*
 * Shows a searchable, scrollable list of poet names or section titles, picked by the integer
 * "cate" extra, with each row turned into a clickable link by AuthorsAdapter. onCreate reads the
 * "cate", "frag" and "isClock" extras, sets the toolbar title and fills mAuthorsList through
 * setList. It then attaches an adapter that carries the same flags. Each change to the toolbar
 * search text builds a new, filtered adapter from mAuthorsList. A successful result for
 * REQUEST_CATE_NAV_NOW is copied into a new intent and returned to the caller before the activity
 * finishes, and onResume reapplies the application font when it has changed.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AuthorsActivity extends AppCompatActivity {

    /**
     * Full list, filled once by setList; search filtering only reads it, so clearing the query
     * shows every entry again.
     */
    private List<String> mAuthorsList = new ArrayList<>();

    private RecyclerView mAuthorsView;
    private AuthorsAdapter mAuthorsAdapter;
    private Toolbar mToolbar;
    /**
     * mCate drives the toolbar title, the list contents in setList and the link data the adapter
     * attaches; oldFont holds the last font index applied, starting at 0, so onResume replaces
     * fonts only when the index differs.
     */
    private int mCate, oldFont = 0;
    /**
     * Passed to every adapter only when above zero; 0 means no fragment index is forwarded.
     */
    private int mFragInd = 0;
    /**
     * Becomes true whenever the intent carries any non-null "isClock" string, whatever its text.
     */
    private boolean isClock = false;

    /**
     * Request code the adapter hands to each link span in clock mode; onActivityResult matches
     * results against it.
     */
    public final int REQUEST_CATE_NAV_NOW = 106;

    private ImageView AuthorsBackImage;     /*诗人页背景图片 */

    /**
     * Used only for cate 9, where these names are listed ahead of tangshiAuthors and
     * otherTangAuthors; cate 0 leaves them out.
     */
    private String[] tangshiTopAuthors = {"李白", "杜甫", "王维", "李商隐", "杜牧", "白居易", "孟浩然", "韦应物", "刘长卿", "岑参"};
    private String[] tangshiAuthors = {"王昌龄", "李颀", "卢纶", "张九龄", "张祜", "柳宗元", "元稹", "温庭筠", "刘禹锡", "韩愈", "崔颢", "司空曙", "钱起", "李益", "韩翃", "祖咏", "朱庆余", "元结", "许浑", "韦庄", "王之涣", "沈佺期", "孟郊", "马戴", "刘方平", "高适", "崔涂", "常建", "郑畋", "张旭", "张乔", "张继", "张籍", "张泌", "薛逢", "西鄙人", "无名氏", "王湾", "王建", "王翰", "王勃", "唐玄宗", "宋之问", "僧皎然", "权德舆", "邱为", "秦韬玉", "綦毋潜", "裴迪", "骆宾王", "柳中庸", "刘脊虚", "李频", "李端", "金昌绪", "贾岛", "皇甫冉", "贺知章", "韩偓", "顾况", "杜荀鹤", "杜审言", "杜秋娘", "戴叔伦", "崔曙", "陈子昂", "陈陶"};
    private String[] otherTangAuthors = {"储光羲", "丁仙芝", "窦叔向", "杜常", "冯延巳", "高蟾", "高骈", "耿湋", "顾夐", "和凝", "皇甫松", "贾至", "李昂", "李嘉祐", "李峤", "李璟", "李涉", "李适之", "李珣", "李煜", "令狐楚", "鹿虔扆", "毛文锡", "牛峤", "牛希济", "欧阳炯", "释处默", "苏颋", "孙光宪", "孙逖", "太上隐者", "王绩", "王驾", "薛莹", "薛昭蕴", "阎选", "杨炯", "杨巨源", "尹鹗", "张说", "张谓", "张佑", "张志和", "赵嘏", "朱放"};
    private String[] songAuthors = {"白玉蟾", "蔡确", "蔡襄", "曹豳", "曹组", "曾几", "晁补之", "晁冲之", "晁端礼", "晁无咎", "陈克", "陈亮", "陈师道", "陈抟", "陈与义", "程颢", "戴复古", "戴敏", "杜小山", "范成大", "范仲淹", "高菊卿", "韩元吉", "韩缜", "贺铸", "洪谘夔", "黄庭坚", "姜夔", "蒋捷", "寇准", "雷震", "李甲", "李廌", "李朴", "李清照", "李元膺", "李之仪", "廖世美", "林逋", "林洪", "林升", "林稹", "刘辰翁", "刘过", "刘翰", "刘季孙", "刘克庄", "柳永", "卢梅坡", "鲁逸仲", "陆游", "吕本中", "毛滂", "梅尧臣", "牧童", "欧阳修", "潘阆", "秦观", "僧挥", "僧惠洪", "僧志安", "邵雍", "史达祖", "舒亶", "司马光", "宋祁", "苏轼", "苏庠", "孙道绚", "万俟咏", "汪藻", "王安国", "王安石", "王观", "王驾", "王令", "王雱", "王淇", "王沂孙", "王禹偁", "王中", "魏夫人", "文天祥", "吴文英", "谢枋得", "辛弃疾", "徐元杰", "晏几道", "晏殊", "杨朴", "杨万里", "叶采", "叶梦得", "叶绍翁", "岳飞", "张昪", "张栻", "张耒", "张舜民", "张文潜", "张先", "张孝祥", "张炎", "张元干", "赵鼎", "赵令畤", "郑会", "周邦彦", "周必大", "周密", "朱敦儒", "朱淑真", "朱淑贞", "朱熹"};

    /**
     * Section names shown for cates 1 to 4, one array per cate.
     */
    private String[] moreGuofeng = {"周南", "召南", "邶风", "鄘风", "卫风", "王风", "郑风", "齐风", "魏风", "唐风", "秦风", "陈风", "桧风", "曹风", "豳风"};
    private String[] moreXiaoya = {"鹿鸣之什", "南有嘉鱼之什", "鸿雁之什", "节南山之什", "谷风之什", "甫田之什", "鱼藻之什"};
    private String[] moreDaya = {"文王之什", "生民之什", "荡之什"};
    private String[] moreZhousong = {"清庙之什", "闵予小子之什", "臣工之什"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authors);

        Bundle extra = getIntent().getExtras();
        // getExtras returns null when the intent has no extras, so getInt throws; the catch logs
        // it and mCate stays 0, which shows the default Tang list.
        try {
            mCate = extra.getInt("cate", 0);
            if (extra.containsKey("frag"))
                mFragInd = extra.getInt("frag", 0);

            if (extra.getString("isClock") != null)
                isClock = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mToolbar = findViewById(R.id.author_toolbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // Any cate outside 0 to 10 falls back to the same title as 0, matching the default
            // branch of setList.
            switch (mCate) {
                case 0:
                    ab.setTitle("唐诗作者");
                    break;
                case 1:
                    ab.setTitle("诗经 国风");
                    break;
                case 2:
                    ab.setTitle("诗经 小雅");
                    break;
                case 3:
                    ab.setTitle("诗经 大雅");
                    break;
                case 4:
                    ab.setTitle("诗经 周颂");
                    break;
                case 5:
                    ab.setTitle("唐宋名家词选 词牌");
                    break;
                case 6:
                    ab.setTitle("唐宋名家词选 年代排序");
                    break;
                case 7:
                    ab.setTitle("唐宋名家词选 读音排序");
                    break;
                case 8:
                    ab.setTitle("唐宋名家词选 数目排序");
                    break;
                case 9:
                    ab.setTitle("唐代作者（含五代时期）");
                    break;
                case 10:
                    ab.setTitle("宋代作者");
                    break;
                default:
                    ab.setTitle("唐诗作者");
                    break;
            }
        }

        // Closes without calling setResult, so the caller receives RESULT_CANCELED.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 生成作者列表数据
        setList();

        // 创建列表视图
        mAuthorsView = findViewById(R.id.authors_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mAuthorsView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // List对应的Adapter
        mAuthorsAdapter = new AuthorsAdapter(this, mAuthorsList, mCate);
        // Flags are set before setAdapter so the first bind already sees them.
        if (mFragInd > 0)
            mAuthorsAdapter.setFragInd(mFragInd);
        if (isClock)
            mAuthorsAdapter.setClockFlag();

        mAuthorsView.setAdapter(mAuthorsAdapter);

        AuthorsBackImage = findViewById(R.id.AuthorBackImage);
        // The background picture is chosen from the current time in milliseconds.
        long curtime = System.currentTimeMillis();
        CommUtils.setBackPic(AuthorsBackImage, curtime);
    }

    /**
     * Appends to mAuthorsList instead of replacing it, so it must run only once; onCreate is its
     * one caller, and a second call would duplicate every entry.
     */
    private void setList() {
        switch (mCate) {
            case 0:
                for (int i = 0; i < tangshiAuthors.length; i++)
                    mAuthorsList.add(tangshiAuthors[i]);
                break;
            case 1:
                for (int i = 0; i < moreGuofeng.length; i++)
                    mAuthorsList.add(moreGuofeng[i]);
                break;
            case 2:
                for (int i = 0; i < moreXiaoya.length; i++)
                    mAuthorsList.add(moreXiaoya[i]);
                break;
            case 3:
                for (int i = 0; i < moreDaya.length; i++)
                    mAuthorsList.add(moreDaya[i]);
                break;
            case 4:
                for (int i = 0; i < moreZhousong.length; i++)
                    mAuthorsList.add(moreZhousong[i]);
                break;
            case 5:
                // Cates 5 to 8 copy arrays from MingCiData; their entries may have extra text
                // after a space, which the adapter strips before building the link.
                for (int i = 0; i < MingCiData.cipai_list.length; i++)
                    mAuthorsList.add(MingCiData.cipai_list[i]);
                break;
            case 6:
                for (int i = 0; i < MingCiData.tsci_author_niandai.length; i++)
                    mAuthorsList.add(MingCiData.tsci_author_niandai[i]);
                break;
            case 7:
                for (int i = 0; i < MingCiData.tsci_author_pinyin.length; i++)
                    mAuthorsList.add(MingCiData.tsci_author_pinyin[i]);
                break;
            case 8:
                for (int i = 0; i < MingCiData.tsci_author_sort.length; i++)
                    mAuthorsList.add(MingCiData.tsci_author_sort[i]);
                break;
            case 9:     // 含五代在内的唐诗作者
                for (int i = 0; i < tangshiTopAuthors.length; i++)
                    mAuthorsList.add(tangshiTopAuthors[i]);
                for (int i = 0; i < tangshiAuthors.length; i++)
                    mAuthorsList.add(tangshiAuthors[i]);
                for (int i = 0; i < otherTangAuthors.length; i++)
                    mAuthorsList.add(otherTangAuthors[i]);
                break;
            case 10:    // 宋代作者
                for (int i = 0; i < songAuthors.length; i++)
                    mAuthorsList.add(songAuthors[i]);
                break;
            default:
                for (int i = 0; i < tangshiAuthors.length; i++)
                    mAuthorsList.add(tangshiAuthors[i]);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // initSearchView finds the item through mToolbar's menu, which is this inflated menu
        // because the toolbar was installed as the support action bar.
        getMenuInflater().inflate(R.menu.menu_activity_search, menu);

        initSearchView();
        return true;
    }

    private void initSearchView() {
        Menu menu = mToolbar.getMenu();
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_se).getActionView();
        searchView.setIconifiedByDefault(true);      // 设置展开后图标的样式,这里只有两种,一种图标在搜索框外,一种在搜索框内
        searchView.setSubmitButtonEnabled(false);    // 设置此搜索框是否显示搜索按钮,true显示，反之不显示
        searchView.setQueryHint("搜索");             // 设置搜索框内默认显示的文字
        // Final local so the anonymous listener can pass the activity to each new adapter.
        final Activity mActivity = this;    // 传参用

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The submit button is disabled, so filtering happens only as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke builds a fresh list. An empty query matches all entries, since
                // contains("") is always true.
                List<String> newList = new ArrayList<>();
                for (int i = 0; i < mAuthorsList.size(); i++) {
                    String auStr = mAuthorsList.get(i).replace("\u3000", "");
                    if (auStr.contains(newText)) {
                        newList.add(mAuthorsList.get(i));
                    }
                }
                // A new adapter starts with default flags, so fragment index and clock mode must
                // be copied again, just as in onCreate.
                AuthorsAdapter newAdapter = new AuthorsAdapter(mActivity, newList, mCate);
                if (mFragInd > 0)
                    newAdapter.setFragInd(mFragInd);

                if (isClock) {
                    newAdapter.setClockFlag();
                }

                mAuthorsView.setAdapter(newAdapter);

                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        if (reqCode == REQUEST_CATE_NAV_NOW) {
            // A non-OK result is ignored and this screen stays open.
            if (resCode != RESULT_OK) return;

            // 获得诗人并返回
            Intent clockIntent = new Intent(this, ZdianClockSet.class);

            // Extras are read only after RESULT_OK, so data is expected to be present; "uid" is
            // read with getInt and becomes 0 if absent.
            Bundle extra = data.getExtras();
            String cate = extra.getString("cate");
            int uid = extra.getInt("uid");
            String title = extra.getString("title");

            clockIntent.putExtra("cate", cate);
            clockIntent.putExtra("uid", uid);
            clockIntent.putExtra("title", title);

            // setResult must come before finish so the three values reach the activity that opened
            // this list.
            setResult(RESULT_OK, clockIntent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with onPageEnd in onPause, so the analytics page time covers only the span while
        // this screen is visible.
        MobclickAgent.onPageStart("AuthorsAct");

        // 设置字体
        PoemApplication poemApp = (PoemApplication) getApplication();
        // pageFont is compared with the last applied index, so coming back after the font changes
        // elsewhere restyles the whole decor view once.
        if (poemApp.pageFont != oldFont) {
            Typeface mTypeface = CommUtils.getPageFont(poemApp);
            CommUtils.replaceFont(getWindow().getDecorView(), mTypeface);
            oldFont = poemApp.pageFont;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("AuthorsAct");
    }

}
