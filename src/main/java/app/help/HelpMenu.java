/*
 * Fills an options menu with one item per help topic and turns item selections into help actions
 * on the given activity. populateMenu adds the items and records each topic in a map keyed by its
 * title string resource id, which is also the menu item id. onMenuItemSelected and setCurrentTopic
 * look topics up through that map, so until populateMenu runs they return false or do nothing.
 */
package app.help;

import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;

import de.meltefen.boatspeed.R;
import de.meltefen.boatspeed.other.HelpActivity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HelpMenu {

	private Menu menu;
	
	/**
	 * Keyed by title resource id, so each topic needs a distinct title resource or later entries
	 * replace earlier ones.
	 */
	private final Map<Integer,HelpTopic> topics = new HashMap<Integer,HelpTopic>();
	
	/**
	 * Builds a fresh list on each call, and its order is the order the items are added. Pages
	 * other than "online" and "english" are used as HTML file names.
	 */
	private List<HelpTopic> buildTopics() {
		List<HelpTopic> topics = new LinkedList<HelpTopic>();
		topics.add(new HelpTopic("new",R.string.help_whats_new));
		topics.add(new HelpTopic("index",R.string.help_overview));
		topics.add(new HelpTopic("settings",R.string.help_settings));
		topics.add(new HelpTopic("sailing",R.string.help_sailing));
		topics.add(new HelpTopic("navigation",R.string.help_navigation));
		topics.add(new HelpTopic("tracks",R.string.help_trackingmap));
		topics.add(new HelpTopic("tracking",R.string.help_tracking));
		topics.add(new HelpTopic("regatta",R.string.help_regatta));
		topics.add(new HelpTopic("anchor_alert",R.string.help_anchor));
		topics.add(new HelpTopic("context_menu",R.string.help_menu));
		topics.add(new HelpTopic("legal",R.string.help_legal));
		topics.add(new HelpTopic("privacy",R.string.help_privacy_policy));
		topics.add(new HelpTopic("contact",R.string.help_contact));
		topics.add(new HelpTopic("english",R.string.help_show_original_language));
		topics.add(new HelpTopic("online",R.string.help_view_online));
		return topics;
	}


	public void populateMenu(Menu menu,Resources resources) {
		this.menu=menu;
		for (HelpTopic topic:buildTopics()) {
			final String title = resources.getString(topic.titleRes);
			menu.add(Menu.NONE,topic.titleRes,Menu.NONE,title);
			this.topics.put(topic.titleRes,topic);
		}
	}


	public boolean onMenuItemSelected(MenuItem item,HelpActivity helpActivity) {
		final HelpTopic topic = topics.get(item.getItemId());
		if (topic==null) return false;
		switch(topic.page) {
		case "online":
			helpActivity.openOnlineHelp();
			break;
		case "english":
			helpActivity.showOriginalLanguage();
			helpActivity.restartActivity();
			break;
		default:
			// For example, the "tracks" topic shows "tracks.html".
			helpActivity.showPage(topic.page+".html");
			break;
		}
		return true;
	}


	public void setCurrentTopic(String page) {
		// set current topic disabled 
		for (HelpTopic topic:topics.values()) {						
			final MenuItem item = menu.findItem(topic.titleRes);
			if (item==null) continue;
			// Only the item whose page equals the argument is disabled and every other item is
			// re-enabled, so a later call moves the disabled state.
			item.setEnabled(!(topic.page.equals(page)));				
		}
	}


	private static class HelpTopic {
		String page;
		int titleRes;
		HelpTopic(String page,int titleRes) {
			this.page=page;
			this.titleRes=titleRes;
		}
	}

}
