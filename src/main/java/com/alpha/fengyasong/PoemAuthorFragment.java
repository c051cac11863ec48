/*
 * Fragment shown inside PoemRead that displays the current poem's author name and, for the "tsci"
 * category only, that author's biography. onCreateView inflates the layout, binds the two text
 * views, fills them through setFragCont and then sets the public isCreated flag. setFragCont reads
 * the category and author from the host activity and looks up an index in the application's
 * tsciAuthorDict to pick the text from MingCiAuthorZhujie.tsci_author_desc. onResume reapplies the
 * page font whenever the application's setting differs from the one last applied.
 */
package com.alpha.fengyasong;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PoemAuthorFragment extends Fragment{
	private PoemRead curAct;
	
	private String poemCate = "";

    private TextView mPoemAuthorView;
	private TextView mPoemAuthorDescView;
	public boolean isCreated = false;
    /**
     * pageFont value last applied to this fragment's views; 0 stands for the layout's default
     * font.
     */
    private  int oldFont = 0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	View rootView=inflater.inflate(R.layout.fragment_poem_author, container, false); 
        oldFont = 0;        // a new view has the default font

    	// The host must be a PoemRead, otherwise this cast throws ClassCastException.
    	curAct = (PoemRead)getActivity();

		mPoemAuthorView = rootView.findViewById(R.id.poem_author_view);
    	mPoemAuthorDescView = rootView.findViewById(R.id.poem_author_desc_view);
    	
    	setFragCont();
    	isCreated = true;

    	return rootView;
    }
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public void setFragCont(){
    	poemCate = curAct.poemCate;
    	// Only "tsci" poems get content here; for any other category both views keep their layout
    	// text.
    	if (poemCate.equals("tsci")) {
			String poemAuthor = curAct.poemAuthor;
    		mPoemAuthorView.setText(poemAuthor);
    		// Two guards show the same fallback text: the author is not in the dictionary, or its
    		// index lies outside the array (e.g. idx 5 with an array of length 5 fails idx >=
    		// length).
    		if (!curAct.curApp.tsciAuthorDict.containsKey(poemAuthor)){
    			mPoemAuthorDescView.setText("没有对应的作者介绍");
    			return;
    		}
    		int idx = curAct.curApp.tsciAuthorDict.get(poemAuthor);
    		if (idx < 0 || idx >= MingCiAuthorZhujie.tsci_author_desc.length) {
    			mPoemAuthorDescView.setText("没有对应的作者介绍");
    			return;
    		}
    		// Each \x02 separator becomes two <br> tags, so after Html.fromHtml each segment
    		// appears as its own paragraph.
    		String desc = MingCiAuthorZhujie.tsci_author_desc[idx].replaceAll("\\x02","<br><br>");
    		mPoemAuthorDescView.setText(Html.fromHtml(desc,Html.FROM_HTML_MODE_LEGACY));
    	}
    }

    @Override
    public void onResume(){
        super.onResume();
        PoemApplication app = (PoemApplication) curAct.getApplication();
        // Replacing the font across the whole view tree only when the setting changed avoids
        // redoing it on every resume.
        if (app.pageFont != oldFont){
            Typeface face = CommUtils.getPageFont(app);
            CommUtils.replaceFont(this.getView(),face);
            oldFont = app.pageFont;
        }
    }
}
