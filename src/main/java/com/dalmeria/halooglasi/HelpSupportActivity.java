/*
 * Builds the help screen: tabbed panels, a FAQ list that expands and collapses answers, support
 * actions (phone dial, email chooser, contact form), and a styled terms-of-use text. __Index
 * inflates the layout first, and every later step depends on that because each one finds its views
 * by id in it. FAQ open/closed state lives in each Record's "visible" key rather than in the row
 * views, and the adapter reapplies it to the views on every bind. The contact form validates its
 * fields in a fixed order, stores the sender's details with putShared, then hands the record to
 * sendMessage.
 */
package com.dalmeria.halooglasi;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.StandardTabNavigator;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

/**
 * This activity provides the Help Support and FAQ functions
 */
public class HelpSupportActivity extends AppActivity {
	public void __Index() {
		// Must run before any findViewById below, or those lookups return null and the casts and
		// listener setup fail.
		setContentView(R.layout.help_and_support);

		// The navigator is built only for its effect on the tab and panel views found by these
		// ids; no reference to it is kept.
		new StandardTabNavigator(this, null, R.id.panelsController, R.id.tabs);
		((LockingHorizontalScrollView) findViewById(R.id.panelsController)).scrollRight();

		// Fills the FAQ list inside the already-inflated layout; the terms text and listeners set
		// up after it do not depend on it.
		getFaq();

		((TextView) findViewById(R.id.txt_terms)).setText(getTermsAndConditions());

		// Registers the click handlers for the support views, which must already exist in the
		// inflated layout.
		supportListeners();
	}

	private void getFaq() {
		// Thirteen records, each built from key/value pairs holding one question and its answer
		// string; the "visible" key is not set here and is added on first bind by each().
		final RecordSet faq = new RecordSet(
			new Record("faq_ques",getString(R.string.faq_ques_1),"faq_answ",getString(R.string.faq_answ_1))
			,new Record("faq_ques",getString(R.string.faq_ques_2),"faq_answ",getString(R.string.faq_answ_2))
			,new Record("faq_ques",getString(R.string.faq_ques_3),"faq_answ",getString(R.string.faq_answ_3))
			,new Record("faq_ques",getString(R.string.faq_ques_4),"faq_answ",getString(R.string.faq_answ_4))
			,new Record("faq_ques",getString(R.string.faq_ques_5),"faq_answ",getString(R.string.faq_answ_5))
			,new Record("faq_ques",getString(R.string.faq_ques_6),"faq_answ",getString(R.string.faq_answ_6))
			,new Record("faq_ques",getString(R.string.faq_ques_7),"faq_answ",getString(R.string.faq_answ_7))
			,new Record("faq_ques",getString(R.string.faq_ques_8),"faq_answ",getString(R.string.faq_answ_8))
			,new Record("faq_ques",getString(R.string.faq_ques_9),"faq_answ",getString(R.string.faq_answ_9))
			,new Record("faq_ques",getString(R.string.faq_ques_10),"faq_answ",getString(R.string.faq_answ_10))
			,new Record("faq_ques",getString(R.string.faq_ques_11),"faq_answ",getString(R.string.faq_answ_11))
			,new Record("faq_ques",getString(R.string.faq_ques_12),"faq_answ",getString(R.string.faq_answ_12))
			,new Record("faq_ques",getString(R.string.faq_ques_13),"faq_answ",getString(R.string.faq_answ_13))
		);

		// The header is inflated without a parent and then given to the list, which lays it out
		// above the FAQ rows.
		View list_header = View.inflate(this, R.layout.help_and_support__faq_header, null);
		ListView list = (ListView) findViewById(R.id.help_and_support_faq).findViewById(R.id.list);
		// Attached before the adapter is created for this list.
		list.addHeaderView(list_header);
		// Passing null still makes the header clickable, so it takes its own taps instead of
		// behaving like a list row.
		list_header.setOnClickListener(null);

		// The adapter is created only for its effect on the list and is not stored; the
		// question/answer state it works from is the faq RecordSet captured above.
		new RecordSetAdapter(this, faq, R.layout.help_and_support__faq_item, list) {
			// Applies one open/closed state to a row: answer visibility, the arrow icon at the
			// right of the question, and the row background.
			public void toggleAnswer(View item, boolean visible) {
				TextView faq_ques = (TextView) ((ViewGroup)item).findViewById(R.id.faq_ques);
				TextView faq_answ = (TextView) ((ViewGroup)item).findViewById(R.id.faq_answ);

				if(visible) {
					faq_answ.setVisibility(View.VISIBLE);
					faq_ques.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.info_arrow_active, 0); // replace arrow icon with top arrow
					item.setBackgroundColor(Color.parseColor("#F0F0F0")); // make highlighting permanent
				} else {
					faq_answ.setVisibility(View.GONE);
					faq_ques.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.info_arrow_inactive, 0); // down arrow
					// Restores the hover drawable replaced by the fixed colour when the answer was
					// open.
					item.setBackgroundResource(R.drawable.hover);
				}
			}

			// Marks every record closed except the one at index exception; with 13 records and
			// exception 2, records 0, 1 and 3 to 12 become false, and passing -1 closes all of
			// them.
			public void closeOtherAnswers(int exception) {
				for(int c=0; c<faq.size(); c++) {
					if(c!=exception) faq.get(c).put("visible", false);
				}
				// Changing the records alone does not touch the views; this rebinds the rows, and
				// each() then applies the new flags through toggleAnswer.
				notifyDataSetChanged();
			}

			@Override
			public View each(Record data, Integer counter, View view, View template) {
				// A missing or empty flag is stored as false so getBool has a value to read and
				// new rows start closed; because rows are rebound, the view always follows the
				// record.
				if(data.get("visible") == null || data.get("visible").equals("")) data.put("visible", false);
				toggleAnswer(view, data.getBool("visible"));
				return view;
			}

			@Override
			public void onClick(final Record data, Integer counter, final View view, View template) {
				// The record's flag, not the view's current visibility, decides whether this tap
				// closes or opens the answer.
				if(data.getBool("visible")) {
					Animation anim = inflateAnimation(R.anim.slide_up);
					// The answer stays visible while it slides up and is hidden only when the
					// animation ends.
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationEnd(Animation animation) {
							toggleAnswer(view, false);
						}
					});

					// The flag is cleared at once, before the animation ends, so a rebind during
					// the slide draws the row closed.
					data.put("visible", false);
					// Cancels any slide still running on this answer, for example after two quick
					// taps, before the next one starts.
					view.findViewById(R.id.faq_answ).clearAnimation();
					view.findViewById(R.id.faq_answ).startAnimation(anim);
				} else {
					// Opening shows the answer first so the slide-down animation has a visible
					// view to run on.
					toggleAnswer(view, true);

					data.put("visible", true);
					view.findViewById(R.id.faq_answ).clearAnimation();
					view.findViewById(R.id.faq_answ).startAnimation(inflateAnimation(R.anim.slide_down));
				}
			}
		};
	}

	private void supportListeners() {
		onClick(R.id.btn_support_call, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the second line of the phone_text string and keeps only digits, so "Tel:
				// +12 (3) 45-6" becomes "tel:123456"; the string must have at least two lines or
				// the [1] index throws.
				triggerIntent(Intent.ACTION_DIAL, "tel:" + HelpSupportActivity.this.getString(R.string.phone_text).split("\n")[1].replaceAll("[^0-9]", ""));
			}
		});

		onClick(R.id.txt_email, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Builds a plain-text send intent with a fixed recipient and subject and an
					// empty body; EXTRA_EMAIL takes an array of addresses.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@classifieds.example"});
					intent.putExtra(Intent.EXTRA_SUBJECT, "Kontakt format - Demo Media aplikacija");
					intent.putExtra(Intent.EXTRA_TEXT, "");

					intent.setType("text/plain");

					// The chooser has a null title, so the system's default chooser title is used.
					startActivity(Intent.createChooser(intent, null));
				} catch (Exception e) {
					// If starting the activity throws, the user gets a toast instead of the screen
					// closing.
					showToast(R.string.email_client_not_found);
					e.printStackTrace();
				}
			}
		});

		onClick(R.id.btn_support_send, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connection the fields are not read or checked at all.
				if(!Global.hasNetworkConnection()) {
					showToast(R.string.network_required);
				} else {
					View edit_name = findViewById(R.id.edit_support_name);
					View edit_email = findViewById(R.id.edit_support_email);
					View edit_phone = findViewById(R.id.edit_support_phone);
					View edit_message = findViewById(R.id.edit_support_message);

					// Collects the four field texts into one Record; toString gives an empty
					// string, not null, for an empty field, which the equals("") checks below rely
					// on.
					Record data = new Record();
					data.put("name", ((EditText)edit_name).getText().toString());
					data.put("email", ((EditText)edit_email).getText().toString());
					data.put("phone", ((EditText)edit_phone).getText().toString());
					data.put("message", ((EditText)edit_message).getText().toString());

				// Checks run in this order and only the first failure is reported: name, email
				// present, email format, message, phone present, phone format; a form with an
				// empty name and a bad email only shows the no-name toast.
				if (data.get("name").equals("")) {
					showToast(getString(R.string.no_name));
				} else if (data.get("email").equals("")) {
					showToast(getString(R.string.no_email));
				} else if (!Patterns.EMAIL_ADDRESS.matcher(data.get("email")).matches()) {
					showToast(getString(R.string.email_incorect));
				} else if (data.get("message").equals("")) {
					showToast(getString(R.string.no_massage));
				} else if (data.get("phone").equals("")) {
					showToast(getString(R.string.no_phone));
				} else if (!Patterns.PHONE.matcher(data.get("phone")).matches()) {
					showToast(getString(R.string.phone_incorect));
				} else {
					// Only reached when every check passes; the sender's email, name and phone are
					// stored under the my_* keys before the message is sent.
					putShared("my_email", data.get("email"));
					putShared("my_name", data.get("name"));
					putShared("my_phone", data.get("phone"));

					// The connection is checked again just before sending, with a different
					// message than the first check.
					if (Global.hasNetworkConnection()) {
						// The whole record, including the message text, is passed to sendMessage
						// together with the contact endpoint.
						sendMessage("https://www.classifieds.example/xml/contact.aspx", "NEMA SALTA!!!", data);
					} else {
						showToast(getString(R.string.network_not_available));
					}
				  }
			   }
			}
		});
	}

	private Spannable getTermsAndConditions() {
		// The text alternates between heading calls, which carry bold and colour spans, and body
		// calls without spans; seven sections are built this way.
		SpannableBuilder terms = new SpannableBuilder();

		// Each heading starts with line breaks (one for the first, two for the rest) and ends with
		// one, so its body always begins on its own line.
		terms.append("\nVlasništvo nad sadržajem\n"
				, new StyleSpan(Typeface.BOLD)
				, new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)));
		terms.append("Internet sajt www.classifieds.example, koji obuhvata podsajtove: Demo nekretnine, Demo automobili, Demo gradnja, Demo posao i Demo market kao i mobilnu aplikaciju za Android uredjaje,  celokupan sadržaj istih"
				+ " , sav tekst, slike, audio i video materijal (u daljem tekstu: sadržaj) u vlasništvu su Preduzeća za izdavaštvo i usluge Demo Media d.o.o. (u daljem tekstu: Demo Media), pri čemu "
				+ "su sva prava zadržana, ukoliko nije naznačeno drugačije."
				+ "Korišćenjem informacija ili drugih servisa koji su dostupni na ovim sajtovima, pristajete na uslove i pravila (u daljem tekstu: uslovi korišćenja)."
				+ " Demo Media zadržavaju pravo promene ovih Pravila i uslova korišćenja, u bilo kom trenutku i bez prethodne najave, tako da isti stupaju na snagu"
				+ " danom njihove objave. Saznanje o promeni uslova korišćenja možete steći isključivo i jedino povremenom posetom stranice Pravila i uslovi korišćenja. ");
		terms.append("\n\nUpotreba i zaštita podataka\n"
				, new StyleSpan(Typeface.BOLD)
				, new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)));
		terms.append("Prilikom korišćenja sajta www.classifieds.example i njegovih sajtova kao i mobilne aplikacije, dužni ste da osigurate potpunost, istinitost i tačnost podataka koje"
				+ " dajete, a Demo Media čine sve kako bi se zaštitila privatnost ličnih podataka oglašivača u smislu pozitivnih zakonskih propisa i oni će biti korišćeni samo u"
				+ " svrhu spajanja oglašivača i korisnika. Demo Media zadržavaju pravo na korekturu sadržaja oglasa dostavljenih od strane korisnika, bez promene osnovnog smisla,"
				+" a u skladu sa Zakonom o oglašavanju i usvojenim redakcijskim pravilima. Korišćenjem sajtova saglasni ste da podaci ili informacije koje ste predali,"
				+" budu dostupni svima koji su zainteresovani, saglasno ovim uslovima korišćenja."
				+ " Demo Media prikupljaju samo nužne i osnovne podatke o oglašivačima, kao i one propisane Zakonom o oglašavanju, informišu korisnike o načinu njihovog korišćenja"
				+ " i redovno daju korisnicima mogućnost izbora o upotrebi njihovih podataka."
				+ " A svi dostavljeni podaci o korisnicima strogo se čuvaju i dostupni su samo radnicima Demo Media, kojima su ti podaci nužni za obavljanje posla, uz strogo poštovanje"
				+ " načela zaštite privatnosti.");
		terms.append("\n\nDozvoljeno je samo lično korišćenje\n"
				, new StyleSpan(Typeface.BOLD)
				, new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)));
		terms.append("Ovi sajtovi su namenjeni isključivo ličnom, a ne komercijalnom korišćenju. U tom smislu je zabranjeno preuzimanje sadržaja, njegovo kopiranje, prikazivanje, reprodukovanje, objavljivanje,"
				+" licenciranje, prerada, prodaja, preoblikovanje i objavljivanje na drugim sajtovima ili \"preslikavanje\" početne strane sajtova, niti bilo koje druge strane odnosno bilo"
				+" kog dela sadržaja na nekom drugom sajtu, što se smatra povredom Zakona o autorskom pravu. Takođe je zabranjena zloupotreba svih podataka naših oglašivača od strane drugih pravnih"
				+" ili fizičkih lica, a u cilju nuđenja svojih usluga i mogućnosti oglašavanja putem drugih medija."
				+ " Zabranjen je svaki vid zloupotrebe registracije. Demo Media zadržavaju pravo da obustave oglašavanje ukoliko utvrde da se fizičko lice oglašava preko više naloga i na taj"
				+ " način oglašava više od dozvoljenih besplatnih oglasa ili da se pravno lice registrovalo u delu predviđenom za fizička lica i kao takvo objavilo oglasnu poruku. Jedan predmet"
				+ " oglašavanja/uslugu korisnik besplatno može da oglasi samo jednom u periodu od 30 dana, koliko je trajanje oglasa na Internet izdanju."
				+ " Svi oglasi za koje Demo Media utvrde da su dupliranog sadržaja ili da sadrže bilo koji vid zloupotrebe koji naše korisnike dovodi u zabludu,"
				+" biće stopirani, bez prethodnog obaveštenja.");
		terms.append("\n\nZaštita autorskih prava\n"
				, new StyleSpan(Typeface.BOLD)
				, new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)));
		terms.append("Podaci na sajtovima su zaštićeni Zakonom o autorskom pravu, a autorska prava se odnose na sadržaj sajta, tekstove, njihovo oblikovanje, slikovne sadržaje, grafičke i druge"
				+ " prikaze koji pripadaju Demo Media. Podaci se mogu koristiti samo na način i pod uslovima predviđenim ovim uslovima korišćenja. ");
		terms.append("\n\nPoricanje garancije\n"
				, new StyleSpan(Typeface.BOLD)
				, new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)));
		// Lists are built from separate appends, each item starting with "\n- " so it gets its own
		// line under the sentence that introduces it.
		terms.append("Demo Media ne daju nikakve garancije, niti odgovaraju za:");
		terms.append("\n- tačnost, sadržinu, kompletnost, zakonitost, pouzdanost ili dostupnost informacija i sadržaja prikazanih na sajtu, osim onih koje se odnose na usluge Demo Media, za koje"
				+ " odgovara u skladu sa Opštim uslovima za dostupnost i pružanje tih usluga, u skladu sa zakonskom regulativom koja reguliše tu oblast.");
		terms.append("\n- za brisanje, pogrešno dostavljanje ili neblagovremeno dostavljanje bilo kakvih informacija ili sadržaja, za greške na stranicama ili za kontinuirano funkcionisanje sajtova.");
		terms.append("\n- za bilo kakvu štetu nastalu skidanjem fajlova ili pristupom bilo kakvom sadržaju na Internetu, do koga se došlo pomoću ovih sajtova. Korišćenjem sajtova prihvatate punu odgovornost"
				+" za bilo kakvu štetu nastalu zbog informacija do kojih ste došli pomoću ovih sajtova, za štetu nastalu učitavanjem fajlova i dokumenata na vaš računar i za bilo koji drugi vid štete"
				+" nastao zbog bilo kakvih sadržaja do kojih ste došli pomoću ovih sajtova."
				+ " Demo Media zadržavaju pravo da iz dalje upotrebe stranica isključe onog korisnika koji zloupotrebljava ili na bilo koji način neovlašćeno koristi ove sajtove.");
		terms.append("\n\nOgraničenje odgovornosti\n"
				, new StyleSpan(Typeface.BOLD)
				, new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)));
		terms.append("Demo Media ni pod kakvim okolnostima neće biti odgovorni nijednom korisniku:");
		terms.append("\n- za pravilno ili nepravilno korišćenje sajtova, kao i za eventualnu štetu koja nastane po tom osnovu.");
		terms.append("\n- za bilo kakvu štetu koju korisnik pretrpi pravilnim ili nepravilnim korišćenjem sajtova ili mobilne aplikacije, kao i drugih informacija, servisa, usluga, saveta ili proizvoda"
				+" do kojih se došlo pomoću linkova ili reklama na sajtovima, ili onih koje su na bilo koji način povezane sa sajtovima i aplikacije.");
		terms.append("\n- za nepravilno funkcionisanje ili prekid rada servisa, koji je prouzrokovan direktno ili indirektno prirodnim silama ili drugim uzrocima van razumne moći kontrole, u šta spadaju:"
				+ " problemi u funkcionisanju Interneta, kvarovi na kompjuterskoj opremi, problemi u funkcionisanju telekomunikacione opreme i uređaja, nestanak struje, štrajkovi, obustave rada, nemiri,"
				+ " nestašice sadržaja ili manjak radne snage, naredbe državnih i drugih organa.Svi stavovi izneti u okviru sajtova nisu stavovi Demo Media, već ih na sajtu samo prenosimo \"onakve"
				+ " kakve jesu\" i za njihovu sadržinu nismo odgovorni u bilo kom smislu."
				+" Ukoliko je korisnik prekršio autorsko pravo trećeg lica, svu odgovornost snosi sam, a Demo Media će nakon prijema obaveštenja o eventualnom kršenju autorskog prava, ukloniti"
				+" naznačeni sadržaj do razrešenja spora, po osnovu povrede bilo kog autorskog ili drugog srodnog prava. Oglašivač koji se odlučio da učini javnim bilo koje podatke koji omogućavaju"
				+ " ličnu identifikaciju, čini to na sopstvenu odgovornost.");
		terms.append("\n\nPristanak na pravila i uslove korišćenja sajtova i aplikacije\n"
				, new StyleSpan(Typeface.BOLD)
				, new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)));
		terms.append("Samim korišćenjem sajtova pristajete na ove uslove i nikakav poseban pristanak od strane korisnika nije potreban da bi ga ovi uslovi obavezivali."
				+ " Poznavanje ovih Pravila i uslova korišćenja sajtova i aplikacije u svakom trenutku predstavlja obavezu korisnika.");

		// Converts the accumulated text and its spans into the Spannable that __Index sets on the
		// terms TextView.
		return terms.toSpannable();
	}
}
