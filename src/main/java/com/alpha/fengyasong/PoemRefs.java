/*
 * Shows an introduction to one reference book, picked by the "cate" string extra, filling a title,
 * an author line and a description. The shijing and sanbai texts are rendered from HTML. The tsci
 * text stays plain, and names in it become clickable spans. A missing or unknown category shows a
 * toast and closes the activity. onResume reapplies the application's page font whenever it
 * differs from the one last applied here.
 */
package com.alpha.fengyasong;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class PoemRefs extends AppCompatActivity {
    private TextView ref_title;
    private TextView ref_author;
    private TextView ref_desc;
    /**
     * Last font value applied to this window; starting at 0 means the first onResume replaces
     * fonts only when the application's pageFont is nonzero.
     */
    private int oldFont = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poem_refs_layout);

        Toolbar poem_ref_bar = findViewById(R.id.poem_ref_bar);
        setSupportActionBar(poem_ref_bar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("参考书目");
        }
        // The back arrow simply finishes this activity.
        poem_ref_bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PoemRefs.this.finish();
            }
        });

        // These views must be bound before any setXRef method below writes to them.
        ref_title = findViewById(R.id.poem_ref_title);
        ref_author = findViewById(R.id.poem_ref_author);
        ref_desc = findViewById(R.id.poem_ref_desc);

        Bundle bundle = getIntent().getExtras();
        // Both a missing extras bundle and a missing "cate" key end up as null here.
        String cate = bundle != null ? bundle.getString("cate") : null;
        if (cate==null){
            ToastUtil.showShortToastCenter(getApplicationContext(),"没有参考书目的介绍");
            finish();
            // finish() does not stop onCreate, so this return is what keeps cate.equals from
            // running on null.
            return;
        }
        if (cate.equals("shijing")) {
            setShijingRef();
        }else if (cate.equals("sanbai")){
                setSanbaiRef();
        }else if (cate.equals("tsci")){
            setTsciRef();
        }else {
            ToastUtil.showShortToastCenter(getApplicationContext(),"没有参考书目的介绍");
            finish();
        }
    }

    private void setShijingRef(){
        ref_title.setText("毛诗传笺");
        ref_author.setText("汉·毛亨 毛苌 郑玄 ");
        // The text uses br and font-color tags, so it only displays correctly through
        // Html.fromHtml.
        String desc="　　《毛诗传笺》是《诗经》的汉代注本，也是现存首部完整的诗经注本。诗经在汉代有鲁、齐、韩、毛四种版本，《毛诗》因为有郑玄的注释发扬，经过三国六朝隋唐，只留存了《毛诗》一种完整版本。我们今天读到的诗经文本，都是《毛诗传笺》的传本。可以说《毛诗传笺》是传世所有诗经读本的基础中的基础，本源中的本源。<br><br>　　《毛诗传笺》的注解特色是，前有诗序，阐明诗人作诗的本事本意；注释简明扼要，词省义富；着重注释阅读《诗经》时较难理解的名物、典章、地理等，有助实学；以礼笺诗，注重教化。文中体例介绍如下：<br><br>　　•凡诗文后，<font  color=\"#6C3600\">“传”字</font>后是汉代毛亨、毛苌的《毛诗训诂传》；<br>　　•凡诗文后，<font  color=\"#6C3600\">“笺”字</font>后是汉代郑玄的《郑笺》；<br>　　•<font  color=\"#6C3600\">“陆曰”</font>后是唐代陆德明的《经典释文》；<br>　　•类似<font  color=\"#6C3600\">“冈，古康反”</font>形式的文本，是古文的反切注音，取反切上字的声母和反切下字的韵母，部分字的注音和现代读音不完全相同。";
        ref_desc.setText(Html.fromHtml(desc, 0));

    }

    private void setSanbaiRef(){
        ref_title.setText("唐诗三百首补注");
        ref_author.setText("清·蘅塘退士 陈婉俊 ");
        String desc="　　自《唐诗三百首》成书以来，就有多种注释本流行于世，其中影响较大的是才女陈婉俊的补注本。陈婉俊，自称上元女史。其夫为桐城派后期大师姚莹外孙李世芬，姚莹也因此曾于道光二十四年为《唐诗三百首补注》作序。她的注简明精要，对词语名物进行解释，旁引博征，很有参考价值。<br><br>　　注者陈婉俊是清朝一位女学者，她言所谓补注”但诠实事，以资检阅。若诗中义蕴之深，意境之妙，读者宜自领取，无庸强就我范，曲为之说，反汨初学性灵也“。比如张九龄的感遇诗，欣欣一词的注释就注明出自陶潜的归去来兮词的“木欣欣以向荣，泉涓涓而始流”。春思这首诗中，对罗帏一词的注释注明出自古乐府“微风吹闺闼，罗帏自飘扬”。可以看出注者博览群书，学养深厚，功底扎实。";
        ref_desc.setText(Html.fromHtml(desc, 0));
    }

    private void setTsciRef(){
        ref_title.setText("唐宋名家词选");
        ref_author.setText("近代·龙榆生 ");

        // Index-aligned with the first three entries of tsci_article: a short form such as "温"
        // gets the full name "温庭筠" as its span data.
        String [] tsci_writer = {"温庭筠","韦庄","李煜"};
        String []  tsci_article = {"温","韦","李后主","冯延巳","晏殊","欧阳修","晏几道","范仲淹",
                "苏轼","叶梦得","张孝祥","辛弃疾","陆游","刘克庄","刘辰翁","张先","柳永","贺铸","周邦彦",
                "姜夔","史达祖","吴文英","王沂孙","张炎","周密"};

        // Unlike the other descriptions, this one is plain text with \n line breaks and is not
        // parsed as HTML.
        String desc="　　这部名家词选，选录自唐迄宋九十位著名作者的七百九十首词。入选的作家和作品，风格流派和艺术造诣，都具有一定的代表性。作者龙榆生先生乃近代著名词学大师，其自序摘录如下。\n　　......\n　　词兴于唐，而大盛于两宋。古今选本，无虑数十百种之多，或以应歌，或以传人，或以尊体，或以建立宗派，强古人以就我范畴。虽意趣各殊，瑕瑜互见，而其采掇茂制、揄扬声学之旨则一也。自词与乐离，声情之美，乃全托于文字。\n　　......\n　　予意诗词之有选本，务须从全部作品，挑择其最高足以代表其人者。未宜辄以私意，妄为轩轾其间。即如唐宋人词，各因时代关系而异其风格。但求其精英呈露，何妨并蓄兼容。盖自温、韦以来，迄与南唐之李后主、冯延巳。北宋之晏殊、欧阳修、晏几道，为令词之极则，已俨然自成一阶段焉。迨慢曲既兴，作者益众。疏密二派，疆域粗分。疏极于豪壮沉雄，自范仲淹、苏轼以下，叶梦得、张孝祥、辛弃疾、陆游、刘克庄、刘辰翁、元好问之徒属之；密极于精深婉丽，自张先、柳永以下，贺铸、周邦彦、姜夔、史达祖、吴文英、王沂孙、张炎、周密之徒属之。虽各家亦多开径独行，而渊源所自，昭然可睹。学者果能于三派之内，撷取精英，进而推求其所以“异趣”之故，则于欣赏与创作，皆当受用无穷矣。虑读吾书者，怪其刚柔并用，疏密兼收，因为发凡于此云。";

        SpannableString spannableString = new SpannableString(desc);
        // make each listed name in the preface clickable; the first three map to full names
        for (int i=0;i<tsci_article.length;i++) {
            // Only the first occurrence of each name receives a span; a name not found returns -1
            // and is skipped.
            int pos = desc.indexOf(tsci_article[i]);
            if (pos>0) {
               WenkuClkSpan wenkuSpan = new WenkuClkSpan(this, true);
                wenkuSpan.showLinkColor();
                // For i of 3 or more, the matched text itself is the span data.
                if (i<3) {
                    wenkuSpan.setData(1, 3, tsci_writer[i]);
                }else{
                    wenkuSpan.setData(1, 3, tsci_article[i]);
                }
                // The span covers exactly the matched name, from pos to pos plus its length.
                spannableString.setSpan(wenkuSpan, pos, pos+tsci_article[i].length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        ref_desc.setText(spannableString);
        // Without a link movement method, the clickable spans would not receive taps.
        ref_desc.setMovementMethod(LinkMovementMethod.getInstance());

    }

    protected void onResume(){
        super.onResume();
        PoemApplication app = (PoemApplication) getApplication();
        // Fonts are replaced across the whole decor view tree only when the setting changed, and
        // oldFont records it so later resumes skip the work.
        if(app.pageFont!=oldFont){
            Typeface tf = CommUtils.getPageFont(app);
            CommUtils.replaceFont(getWindow().getDecorView(),  tf);
            oldFont = app.pageFont;
        }
    }
}
