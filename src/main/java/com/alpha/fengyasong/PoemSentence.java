package com.alpha.fengyasong;

// 诗句名句
public class PoemSentence {
}
