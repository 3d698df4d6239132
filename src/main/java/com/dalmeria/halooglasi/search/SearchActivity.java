/*
 * Shows classified-ad listings for a section or a search term, fetching pages from remote XML
 * feeds, and opens filter and advert-detail screens. Each __-prefixed method sets a layout and
 * configures the screen; __Section and __Term hand search parameters to a HaloListPanel whose
 * adapter is built in getHaloSearchListPanel. The adapter's getData fetches one page per call,
 * advances the shared mPage and mPages counters, and stores section metadata in mSection. prepare
 * then uses mSection to draw the header, the subsection menu and the empty-result message, and
 * each uses it per row. Ad ids from every loaded page collect in one set that is passed on when a
 * row is tapped.
 */
package com.dalmeria.halooglasi.search;

import android.accounts.NetworkErrorException;
import android.graphics.Typeface;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.HaloConfig;
import com.dalmeria.halooglasi.HaloListPanel;
import com.dalmeria.halooglasi.ListPanel;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.advert.Advert;
import com.dalmeria.halooglasi.advert.AdvertActivity;
import com.dalmeria.halooglasi.search.filter.SearchFilter;
import com.dalmeria.halooglasi.search.filter.SearchFilterFragment;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.XMLNode;

import java.nio.channels.NoConnectionPendingException;

//------------------------------------------------------------------------------------------------------
public class SearchActivity extends AppActivity {
	
	/**
	 * Next page to request from the search feed; getData increments it after each page it loads.
	 */
	int mPage  = 1;
	/**
	 * Page count reported by the last successful search response; once mPage exceeds it, getData
	 * returns an empty set.
	 */
	int mPages = 1;
	
	SearchFilter mSearchFilter;
	
	//------------------------------------------------------------------------------------------------------
	public void __Section(final Integer sectionId) {
		// Uses the default filter record that SearchFilter builds for the section alone.
		__Section(sectionId, new SearchFilter(sectionId).toRecord());
	}
	//------------------------------------------------------------------------------------------------------
	public void __Section(final Integer sectionId, final Record filterRecord) {
		// The filter record travels inside the parameters; getData removes it before building the
		// query and puts it back afterwards.
		final Record searchParams = new Record("rubrika_id", sectionId, "filter", filterRecord);

		setContentView(R.layout.search__section);

		getHaloSearchListPanel(R.id.list).loadList(searchParams, true, "Učitavanje liste");
		onClick(R.id.btn_filter, new View.OnClickListener() { @Override public void onClick(View button) {
			// Names the Filter action with the same section id and filter record that __Filter
			// receives, so the filter screen starts from the current filter.
			triggerAction(SearchActivity.class, "Filter", sectionId, filterRecord);
	    }});
	} 
	

	//------------------------------------------------------------------------------------------------------
	public void __Term(final String term) {
		setContentView(R.layout.search__section);
		// Term search reuses the section layout without a filter button; getData also leaves it
		// hidden when the action is Term.
		findViewById(R.id.btn_filter).setVisibility(View.GONE);
		getHaloSearchListPanel(R.id.list).loadList(new Record("pojam", term), true, "Učitavanje liste");
	}
	
	//------------------------------------------------------------------------------------------------------
	public void __Filter(final Integer sectionId, final Record filter) {
		setContentView(R.layout.search__filter);
		// This mutates the caller's filter record before SearchFilter is built from it.
		filter.put("sectionId", sectionId);
		SearchFilterFragment frag = (SearchFilterFragment)getFragment(R.id.frag_filter);
		frag.set(sectionId, new SearchFilter(filter));
	}
	
	//------------------------------------------------------------------------------------------------------
	private LinearLayout buildSubsections(final Record section, boolean limit) { // build the top few (4) subcategories
		
		// A section with no children yields null, as does any exception thrown while building the
		// views.
		boolean expansion = section.isEmpty("children");
		try {
			if (!expansion) {
				final RecordSet subsections = section.getRecord("children").getRecordSet("child");
				if (subsections != null && subsections.size() > 0) {
					boolean showExpandButton = false;
					// Created up front because the click listener below captures it, even when no
					// item overflows the limit.
					final LinearLayout headerHidden = new LinearLayout(this); // as a container in case we have more then given limit
					
					// draw out subsections and prep "open" (expand subcategories list) button in case we have more columns then limit allows
					LinearLayout header = new LinearLayout(this);
					header.setOrientation(LinearLayout.VERTICAL);
					for (final Record subsection : subsections) {
						ViewGroup item = (ViewGroup)View.inflate(this, R.layout.search__section_subsection_item, null);
						((TextView)item.findViewById(R.id.txt_count)).setText("(" + subsection.get("br_oglasa") + ")");
						((TextView)item.findViewById(R.id.txt_subsection)).setText(subsection.get("naziv"));
						// Tapping a subsection opens that subsection with its default filter, just
						// as __Section(Integer) does.
						item.findViewById(R.id.item).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
							triggerAction(SearchActivity.class, "Section", subsection.getInt("id"), new SearchFilter(subsection.getInt("id")).toRecord());
					    }});
						
						// When limit is set, the hidden container is appended after the first
						// MAX_SUBSECTIONS items, and every later item goes into it. For example,
						// with a limit of 4 and 6 subsections, items 1–4 go into header, the
						// container becomes the fifth child, and items 5–6 go inside it.
						if (limit && header.getChildCount() == HaloConfig.MAX_SUBSECTIONS) { // set up collapsed content if we have more then given number of columns
							headerHidden.setOrientation(LinearLayout.VERTICAL);
							headerHidden.setVisibility(View.GONE);
							header.addView(headerHidden);
							showExpandButton = true;
						}
						
						if (showExpandButton) headerHidden.addView(item);
						else header.addView(item); // add items to menu or hidden content list as defined above

					}
					// Hides the last visible item's divider only when nothing overflowed. Once the
					// hidden container is added, header has MAX_SUBSECTIONS + 1 children, so the
					// dividers stay. Without limit this step is skipped.
					if (limit && header.getChildCount() <= HaloConfig.MAX_SUBSECTIONS)
						header.getChildAt(header.getChildCount() - 1).findViewById(R.id.divider).setVisibility(View.GONE);
					
					// add the expand/collapse controls for the additional menu items
					if (showExpandButton) { // add the expand/collapse button if there is more then defined columns
						v("More then HaloConfig.MAX_SUBSECTIONS (4) subsections");
						// The toggle row is inflated straight into header, below the visible items
						// and the hidden container.
						View.inflate(this, R.layout.search__section_show_all, header).findViewById(R.id.toggleSubcategories).setOnClickListener(new View.OnClickListener() {
							// Each toggle keeps its own open state, starting collapsed to match
							// the hidden container.
							boolean open = false; 
							@Override
							public void onClick(View view) { // when expand/collapse button is clicked reveal additional columns in case we have more then predefined number of columns
								TextView txtToggle = ((TextView)view.findViewById(R.id.txt_toggleSubcategories));
								if (!open) {
									txtToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResourceDrawable(R.drawable.arrow_up),  null);
									animateIn(headerHidden, R.anim.slide_down);
								} else {
									txtToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResourceDrawable(R.drawable.arrow_dwn),  null);
									animateOut(headerHidden, R.anim.slide_up);
								}
								open = !open;
							}
						});
					}
					return header;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//------------------------------------------------------------------------------------------------------
	public void __Details(final Integer section_id) {
		setContentView(R.layout.advert__details);
	} 
	
	//------------------------------------------------------------------------------------------------------
	public HaloListPanel getHaloSearchListPanel(int listViewId) {
		// Collects the id of every ad loaded on any page of this panel, so the detail screen
		// receives the whole list, not just the current page.
		final RecordSet related = new RecordSet();
		final HaloListPanel listPanel = (HaloListPanel)findViewById(listViewId);
		listPanel.setResources(this, R.layout.z_inc_list, R.layout.search__section_ad_item);
		listPanel.setListPanelAdapter(new ListPanel.ListPanelAdapter(){ 
			// Filled on the first page (offset 0) and then read by prepare and each for the
			// header, subsections and image flags.
			Record mSection;
			
			//------------------------------------------------------------------------------------------------------
			@Override
			public RecordSet getData(Record searchParams, int offset) throws NoConnectionPendingException, NetworkErrorException, Exception {
				RecordSet ads = new RecordSet();
				if (mPage > mPages)
					ads = new RecordSet();
				else {
					String afterQueryCommands = "";
					// The filter's query value is sent as the second argument to readXML rather
					// than in the URL query.
					Record advertFilterRecord = searchParams.getRecord("filter");
					if (advertFilterRecord != null) {
						afterQueryCommands = advertFilterRecord.get("query");
						searchParams.remove("filter");
					}
					// if we are not on ListPanel in progress - page reload
					if (offset == 0) if (searchParams.get("pojam") == "") { // if not search by term (browsing subsections)
						mSection = RemoteContent.readXML("http://www.ads-portal.example/xml/rubrike.aspx?" + searchParams.toQuery()).toRecord("root/rubrika");
						mSection.put("hasAds", false);
						mSection.put("ads", ads);
					} else { // we are doing search by term
						mSection = new Record("naziv", "Pretraga za pojam: " + searchParams.get("pojam"), "br_oglasa", 0, "filter", 1, "slika", 1);
					}
					
					// Only sections whose metadata allows filtering are searched; otherwise the
					// page stays empty, but mPage still advances.
					if (mSection.getBool("filter")) {
						try {
							// Spaces in the query are encoded as '+' and the page number is sent
							// as the xml parameter.
							XMLNode xml = RemoteContent.readXML("http://www.ads-portal.example/xml/search.aspx?" + searchParams.toQuery().replace(" ", "+") + "&xml=" + mPage, afterQueryCommands).getChild("root");
								// The response fields are taken only when the root record has more
								// than one field; otherwise mSection keeps its first-page values.
								if (xml.toRecord().size() > 1) { // not ideal check for error
									mSection.put("slika", xml.toRecord().get("slika"));
									ads = xml.toRecordSet("oglas");
									if (ads == null) ads = new RecordSet(); // in case we have an empty result set
									// track advert ids and prep price
									for (Record ad : ads) {
										related.add(new Record("id", ad.getInt("id")));
										Advert.preparePrice(SearchActivity.this, ad);
									}
									mSection.put("ads", ads);
								    mSection.put("hasAds", (ads.size() > 0));
									// Total pages and total results come from the response. The
									// count replaces br_oglasa only when it is positive.
									mPages = xml.toRecord().getInt("brojXmlova");
									int countXML = xml.toRecord().getInt("ukupnoRezultata");
									if (countXML > 0) mSection.put("br_oglasa", countXML);
								}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The filter button is revealed here rather than in __Section, so it
						// appears only once a filterable section has loaded.
						if (!mAction.equals("Term")) findViewById(R.id.btn_filter).setVisibility(View.VISIBLE); // show filter button when respective is available
					}

					// Restores the filter so later pages and the filter button see the same
					// parameters.
					if (advertFilterRecord != null) searchParams.put("filter", advertFilterRecord);
					Advert.prepareImage(SearchActivity.this, ads);
					mPage ++;
				}
				return ads;
			}

			//------------------------------------------------------------------------------------------------------
			@Override
			public RecordSet prepare(RecordSet data, ListView listView) {
				// With ads, the subsection menu is limited and added as a list header; without
				// ads, it is shown in full in the separate subsections area.
				boolean hasAds = data.size() > 0;
				TextView sectionName = (TextView)findViewById(R.id.txt_name);
				LinearLayout sections = buildSubsections(mSection, hasAds);
				if (sections != null && sections.getChildCount() > 0) {
					if (!hasAds) {
						((LinearLayout)findViewById(R.id.subsections)).addView(sections);
						findViewById(R.id.subsectionsWrapper).setVisibility(View.VISIBLE);
					} else listView.addHeaderView(sections);
				}
				
				// compose styled header
				int count = mSection.getInt("br_oglasa");
				// The header shows the bold section name, plus the count on a new gray 14dp line
				// when it is above zero.
				final SpannableBuilder ssb = new SpannableBuilder(mSection.get("naziv"), new StyleSpan(Typeface.BOLD));
				if (count > 0) {
					ssb.append("\n");
					ssb.append("(" + count  + ")", new ForegroundColorSpan(getResources().getColor(R.color.txt_gray)), new AbsoluteSizeSpan(14, true));
				}
				sectionName.setText(ssb.toSpannable());
			    // Tapping the section name closes this screen.
			    sectionName.setOnClickListener(new View.OnClickListener() {	@Override public void onClick(View v) {  finish();  }});
			    findViewById(R.id.searchBox).setVisibility(View.VISIBLE);
			    
			    // The empty-result message is added only when there are neither ads nor
			    // subsections to show.
			    if (!hasAds && (mSection.getRecordSet("children") == null || mSection.getRecordSet("children").size() == 0)) {
			    	ViewGroup message = (ViewGroup)View.inflate(SearchActivity.this, R.layout.z_inc_preloader, null);
			    	message.findViewById(R.id.preloader).setVisibility(View.GONE);
			    	message.findViewById(R.id.btn_refresh).setVisibility(View.GONE);
			    	message.findViewById(R.id.message).setVisibility(View.VISIBLE);
			    	TextView nContent = (TextView)message.findViewById(R.id.txt_message);
			    	nContent.setText(getString(R.string.empty_result));
			    	nContent.setCompoundDrawablesWithIntrinsicBounds(null, SearchActivity.this.getResources().getDrawable(R.drawable.ic_nocontent), null, null);
					message.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
					((ViewGroup)findViewById(R.id.wrapper)).addView(message);
			    }
			    
				return data;
			}

			//------------------------------------------------------------------------------------------------------
			@Override
			public void onClick(Record item, Integer position, View view, View content) {
				// Passes the accumulated related ids along with the tapped ad's id.
				triggerAction(AdvertActivity.class, "Details", item.getInt("id"), related);
			
			}

			//------------------------------------------------------------------------------------------------------
			@Override
			public View each(Record item, Integer position, View view, View content) {
				try {
					ImageView promotedImg = (ImageView)view.findViewById(R.id.img_promoted);
					// The ad type picks the row background and promotion label; unknown types get
					// the normal look with no label.
					switch (item.getInt("tip")) {
				        case Advert.TYPE_HIGHLIGHTED: view.setBackgroundResource(R.drawable.advert_highlighted); promotedImg.setImageResource(R.drawable.empty); break;
				        case Advert.TYPE_TOP: view.setBackgroundResource(R.drawable.advert_normal);      promotedImg.setImageResource(R.drawable.ic_label_top); break;
				        case Advert.TYPE_PREMIUM: view.setBackgroundResource(R.drawable.advert_premium);     promotedImg.setImageResource(R.drawable.ic_label_premium); break;
				        default: view.setBackgroundResource(R.drawable.advert_normal);     promotedImg.setImageResource(R.drawable.empty);
			        }
					// Image visibility follows the section's slika flag. When slika is absent, the
					// row's views keep whatever visibility they already have.
					if (mSection.getObject("slika") != null)
						if (mSection.getBool("slika"))  view.findViewById(R.id.img_ad).setVisibility(View.VISIBLE);
						else {
							promotedImg.setVisibility(View.GONE);
							view.findViewById(R.id.img_ad).setVisibility(View.GONE);
						}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return view;
			}
		
	    });
		return listPanel;
	}
	
}
