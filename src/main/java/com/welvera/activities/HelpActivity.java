/*
 * Builds the help screen in code as a vertical series of title and paragraph TextViews, made from
 * string resources rendered as HTML, some with inline icons. onCreate sets up the shared row
 * layout params and decodes a bitmap, then buildContent clears the container and calls the six
 * section builders in order. Each newTitleView or newContentView call appends one view at the end
 * of the container, so call order is display order. Paragraphs that start with an img tag go
 * through concatToHtml, which hands the tag's src name to a HelpImageGetter.
 */
package com.welvera.activities;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torvazo.ads.AdUtils;
import com.iodroidapps.btaf.R;

/**
 * This activity presents the help of this application.
 */
public class HelpActivity extends BaseActivity {
	private LinearLayout container;
	private TableLayout.LayoutParams rowParams;
	Bitmap blackImage;
	private LinearLayout adContainer;

	/**
	 * Convierte una cadena de recurso en html
	 */
	private Spanned resourceToHtml(int resourceId) {
		// Resource text is parsed as HTML, so tags inside the string are rendered instead of shown
		// literally.
		return stringToHtml(getString(resourceId));
	}

	/**
	 * Transforma una cadena a html
	 */
	private Spanned stringToHtml(String string) {
		return Html.fromHtml(string);
	}

	/**
	 * Concente un recurso html con otra cadena manteniendo el html
	 */
	private CharSequence concatToHtml(String string, int resourceId) {
		// The img prefix is joined with the resource text before parsing, so the icon sits at the
		// start of the paragraph. The image getter resolves img tags, and no tag handler is
		// passed.
		return Html.fromHtml(string + getString(resourceId), createImageGetter(),
				null);
	}

	/**
	 * Constrye el contenido de la ayuda
	 */
	private void buildContent() {
		// Clearing first means a repeat call rebuilds the help instead of adding a second copy.
		container.removeAllViews();
		addApplicationSection();
		addCharacteristicsSection();
		addShipmentsSection();
		addDownloadsSection();
		addConfigurationSection();
		addGratitudeSection();
	}

	/**
	 * Añade apartado de descripción de la aplicación al contenido
	 */
	private void addApplicationSection() {
		TextView contentView;
		String translationAutomatic = getString(
				R.string.this_translation_is_automatic);
		// The translation notice is added in bold blue and right-aligned only when the string is
		// non-blank after trimming; a blank string adds no view.
		if (!translationAutomatic.trim().equals("")) {
			contentView = newContentView();
			contentView.setText(stringToHtml("<b><font color='blue'>"
					+ translationAutomatic + "</font></b><br/>"));
			contentView.setGravity(Gravity.RIGHT);
		}
		newTitleView().setText(resourceToHtml(R.string.application_description));
		newContentView().setText(
				resourceToHtml(R.string.application_description_content));

	}

	/**
	 * Añade apartado de características de la aplicación al contenido
	 */
	private void addCharacteristicsSection() {
		newTitleView().setText(
				resourceToHtml(R.string.application_characteristics));
		newContentView().setText(
				resourceToHtml(R.string.application_characteristics_content));
	}

	/**
	 * Añade apartado de la pantalla de envios al contenido
	 */
	private void addShipmentsSection() {
		// The shipments section has an intro paragraph, then one icon-prefixed paragraph per
		// action, then plain paragraphs about the list, details, opening, removal and
		// cancellation.
		newTitleView().setText(resourceToHtml(R.string.shipments_screen));
		newContentView().setText(
				resourceToHtml(R.string.shipments_screen_content) + ":");
		newContentView().setText(
				concatToHtml("<img src=\"start_bluetooth\"> ",
						R.string.start_bluetooth_description));
		newContentView().setText(
				concatToHtml("<img src=\"stop_bluetooth\"> ",
						R.string.stop_bluetooth_description));
		newContentView().setText(
				concatToHtml("<img src=\"file\"> ",
						R.string.examine_file_description));
		newContentView().setText(
				concatToHtml("<img src=\"block\"> ",
						R.string.abort_shipment_description));
		newContentView().setText(
				concatToHtml("<img src=\"clear\"> ",
						R.string.clear_shipments_description));
		newContentView().setText(
				concatToHtml("<img src=\"disable_antenna\"> ",
						R.string.disable_antenna_description));
		newContentView().setText(
				concatToHtml("<img src=\"warning_antenna\"> ",
						R.string.warning_antenna_description));
		newContentView().setText(
				concatToHtml("<img src=\"enable_antenna\"> ",
						R.string.enable_antenna_description));
		newContentView().setText(
				resourceToHtml(R.string.shipments_list_description));
		newContentView().setText(
				resourceToHtml(R.string.shipments_details_description));
		newContentView().setText(
				resourceToHtml(R.string.shipments_open_description));
		newContentView().setText(
				resourceToHtml(R.string.shipments_remove_from_list_description));
		newContentView().setText(
				resourceToHtml(R.string.shipments_cancel_description));
	}

	/**
	 * Añade apartado de la pantalla de descargas al contenido
	 */
	private void addDownloadsSection() {
		// The downloads section follows the same layout as the shipments section: intro,
		// icon-prefixed paragraphs, then plain paragraphs.
		newTitleView().setText(resourceToHtml(R.string.screen_downloads));
		newContentView().setText(
				resourceToHtml(R.string.screen_downloads_content) + ":");
		newContentView().setText(
				concatToHtml("<img src=\"refresh\"> ",
						R.string.update_search_description));
		newContentView().setText(
				concatToHtml("<img src=\"cancel\"> ",
						R.string.cancel_search_description));
		newContentView().setText(
				concatToHtml("<img src=\"clear\"> ",
						R.string.clear_downloads_description));
		newContentView().setText(
				concatToHtml("<img src=\"small_radar_2\"> ",
						R.string.search_animation_description));
		newContentView().setText(
				concatToHtml("<img src=\"device\"> ",
						R.string.device_image_description));
		newContentView().setText(
				resourceToHtml(R.string.downloads_list_description));
		newContentView().setText(
				resourceToHtml(R.string.downloads_details_description));
		newContentView().setText(
				resourceToHtml(R.string.downloads_open_description));
		newContentView().setText(
				resourceToHtml(R.string.downloads_remove_from_list_description));
		newContentView().setText(
				resourceToHtml(R.string.downloads_cancel_description));
	}

	/**
	 * Añade apartado de la pantalla de configuración al contenido
	 */
	private void addConfigurationSection() {
		// The configuration section uses plain paragraphs only, with no icons.
		newTitleView().setText(resourceToHtml(R.string.screen_configuration));
		newContentView().setText(
				resourceToHtml(R.string.screen_configuration_content) + ":");
		newContentView().setText(
				resourceToHtml(R.string.configuration_share_app_description));
		newContentView().setText(
				resourceToHtml(R.string.configuration_device_name_description));
		newContentView()
				.setText(
						resourceToHtml(R.string.configuration_update_app_version_description));
		newContentView().setText(
				resourceToHtml(R.string.configuration_confirm_dowload_description));
		newContentView().setText(
				resourceToHtml(R.string.configuration_confirm_shipment_description));
		newContentView().setText(
				resourceToHtml(R.string.configuration_device_discovery_description));
		newContentView().setText(
				resourceToHtml(R.string.configuration_select_file_description));
		newContentView().setText(
				resourceToHtml(R.string.configuration_restore_description));
	}

	/**
	 * Añade apartado de agradecimientos al contenido
	 */
	private void addGratitudeSection() {
		newTitleView().setText(resourceToHtml(R.string.gratitude));
		// The contact address is appended in bold after the gratitude text, with a space between
		// them.
		newContentView().setText(
				stringToHtml(getString(R.string.gratitude_content) + " " + "<b>"
						+ "contact@mail.example" + "</b>"));
	}

	/**
	 * Crea un nuevo título en el contenido
	 */
	private TextView newTitleView() {
		// Titles are bold and take their color from R.color.blue. The title tag tells them apart
		// from content views.
		TextView view = new TextView(this);
		view.setTextColor(getResources().getColor(R.color.blue));
		view.setTypeface(null, Typeface.BOLD);
		view.setTag("title");
		container.addView(view, rowParams);
		return view;
	}

	/**
	 * Crea un nuevo texto en el contenido
	 */
	private TextView newContentView() {
		// Paragraphs use R.color.white and the content tag. Both view kinds share rowParams.
		TextView view = new TextView(this);
		view.setTextColor(getResources().getColor(R.color.white));
		view.setTag("content");
		container.addView(view, rowParams);
		return view;
	}

	/**
	 * Construye un recuperador de imágenes para el html que se usará en la ayuda
	 */
	private Html.ImageGetter createImageGetter() {
		// Each call makes a new getter, which receives this activity.
		return new HelpImageGetter(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Requests the banner again after a configuration change is delivered here.
		AdUtils.loadBanner(this, adContainer, "ca-app-pub-0000000000000000/0000000000");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		container = (LinearLayout) findViewById(R.id.linearLayoutContainer);
		adContainer = (LinearLayout) findViewById(R.id.linearLayoutAd);

		// One LayoutParams instance is shared by every row. It wraps its content and leaves a 10
		// pixel bottom margin under each view.
		rowParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(0, 0, 0, 10);
		// The bitmap is decoded before buildContent runs and kept in a package-visible field.
		blackImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_black);
		// Contruir la ayuda
		buildContent();
		AdUtils.loadBanner(this, adContainer, "ca-app-pub-0000000000000000/0000000000");
	}
}
