/*
 * Test screen that fetches the related list for a fixed video and scores each title by word
 * overlap with a fixed reference title. It prints the list with low-overlap videos first,
 * shuffled, then the similar ones, each line as score and title.
 */
package tv.zalrotor.playnow.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import tv.zalrotor.playnow.Cons;
import tv.zalrotor.playnow.ZalrotorApp;
import tv.zalrotor.playnow.data.VideoSnippet;

public class RelatedTestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView sc = new ScrollView(this);
		final TextView t = new TextView(this);

		sc.addView(t);
		setContentView(sc);

		final String title = "PSY - GANGNAM STYLE(\uac15\ub0a8\uc2a4\ud0c0\uc77c) M/V";
		final String[] titleWords = split(title);
		ZalrotorApp.getApp(this).getPlayerManager().getPlayList().getRelatedList(this, "9bZkp7q19f0", new RelatedVideoResult() {
			@Override
			public void onResult(ArrayList<VideoSnippet> list, boolean fromServer) {
				super.onResult(list, fromServer);
				ArrayList<VideoSnippet> newList = getGoodList(list, titleWords, true);
				StringBuilder sb = new StringBuilder();
				for (VideoSnippet vs : newList) {
					int score = vs.getScore();
					// Pads one-digit scores so columns align, for example " 7 : " against "12 : ".
					if (score < 10) {
						sb.append(" ");
					}
					sb.append(score + " : ");
					sb.append(vs.getTitle());
					sb.append("\n");
				}
				t.setText(sb.toString());
			}
		});
	}


	/**
	 * Writes each score into the given VideoSnippet objects. Scores 0 to 2 go to the dissimilar
	 * group and 3 or more to the similar group. Only the dissimilar group is shuffled when random
	 * is true, and it is placed first.
	 */
	private ArrayList<VideoSnippet> getGoodList(ArrayList<VideoSnippet> list, String[] title, boolean random) {
		ArrayList<VideoSnippet> newList = new ArrayList<>();

		// score 준다
		for (VideoSnippet vs : list) {
			Cons.log("title: " + vs.getTitle());
			int score = getScore(title, vs.getTitle());
			vs.setScore(score);
		}

		ArrayList<VideoSnippet> diffList = new ArrayList<>();
		ArrayList<VideoSnippet> similarList = new ArrayList<>();

		for (VideoSnippet vs : list) {
			if (vs.getScore() < 3) {
				diffList.add(vs);
			} else {
				similarList.add(vs);
			}

		}

		if (random) {
			Collections.shuffle(diffList);
		}
		newList.addAll(diffList);
		newList.addAll(similarList);

		return newList;
	}

	/**
	 * Counts every matching word pair, so repeats add up. A reference word appearing twice against
	 * one occurrence in the title adds 2. Empty tokens never count.
	 */
	private int getScore(String[] words, String title) {
		int ret = 0;
		String[] words2 = split(title);
		for (int i = 0; i < words.length; i++) {
			for (int j = 0; j < words2.length; j++) {
				if (words[i].length() != 0 && words[i].toLowerCase().equals(words2[j])) {
					ret++;
				}
			}
		}
		return ret;
	}

	/**
	 * Lowercases, then splits on space, |, [, ], (, ), ", _ and -. Adjacent delimiters leave empty
	 * tokens, so "a (b)" gives "a", "", "b".
	 */
	private String[] split(String t) {
		Cons.log("split " + t);
		String[] words = t.toLowerCase().split("[\\ |\\]|\\[|\\)|\\(|\\)|\\\"|_-]");
		for (int i = 0; i < words.length; i++) {
			if (words[i].length() != 0) {
				Cons.log("split " + words[i]);
			}
		}
		return words;
	}
}
