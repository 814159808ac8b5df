/*
 * Inflates each layout listed in LAYOUTS under Robolectric and checks that every listed id
 * resolves to a view of the expected class, so a renamed id or a changed widget type in the XML
 * fails before it can surface as a null or a ClassCastException at run time. Each table entry is
 * split into a layout name, an optional root class and id:class pairs. The names are resolved to R
 * constants by reflection, and the class codes are resolved to Class objects by type(), using the
 * parallel LETTERS and WIDGETS tables. A single test method walks the whole table with one shared
 * activity, so the first failing assertion stops the run and no later layout is checked.
 */
package com.cyratix.superdem;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every layout inflates and holds each view the code looks up in it, of the class the code casts it to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    // "layout[:root class] id:class ...": one letter for a framework widget, a bare name for a class
    // of this package, else a full class name.
    private static final String[] LAYOUTS = {
        "activity_backupcloudlist menubarBackupcloudlist:MenuBar menubottombarBackupcloudlist:MenuBottomBar "
            + "backupcloudList:L",
        "activity_backupcloudview menubarBackupcloudview:MenuBar backupcloudviewStatus:T "
            + "backupcloudviewSigninDesc:T backupcloudviewSignin:I backupcloudviewInit:B backupcloudviewDelete:B "
            + "backupcloudviewRestore:B",
        "activity_custommap menubarCustom:MenuBar menubottombarCustom:MenuBottomBar custommapviewList:L",
        "activity_download menubardownload:MenuBar menubottombardownload:MenuBottomBar downloadviewList:L",
        "activity_fileview menubarfile:MenuBar menubottombarfile:MenuBottomBar fileviewList:L",
        "activity_find menubar:MenuBar findviewList:L findviewEdit:E findviewprogressbar:P findviewRegion:I "
            + "findviewClear:B findviewSortButtons:Y findviewHistoryButtons:R findviewHistoryClear:B "
            + "findviewRekishi:B findviewSortName:B findviewSortYomi:B findviewSortType:B findviewSortKen:B "
            + "findviewSortAlt:B findviewSortLat:B findviewSortLon:B",
        "activity_geofeature menubarGeofeature:MenuBar menubottombarGeofeature:MenuBottomBar "
            + "geofeatureviewList:L",
        "activity_gpsfolderview folderviewRoot:X folderviewButton:B folderviewTitle:T folderviewList:H "
            + "folderviewVscroll:O",
        "activity_gpxmanager gpxmanagerButton:B gpxmanagerProgressBar:P gpxmanagerCount:T gpxmanagerTitle:T",
        "activity_help menubarHelp:MenuBar menubottombarHelp:MenuBottomBar helpviewWeb:android.webkit.WebView",
        "activity_kmlmanager kmlmanagerButton:B kmlmanagerProgressBar:P kmlmanagerCount:T",
        "activity_maphistory menubarHistory:MenuBar maphistoryviewList:L",
        "activity_mapsourceselector menubar:MenuBar mapsourceselectorList:L mapsourceselectorEdit:E "
            + "mapsourceselectorProgressbar:P mapsourceselectorClear:B",
        "activity_palette menubarPalette:MenuBar menubottombarPalette:MenuBottomBar paletteviewList:L",
        "activity_panorama menubarPanorama:MenuBar menubottombarPanorama:MenuBottomBar "
            + "panoramawidgetanglebar:PanoramaWidgetAngleBar panoramawidgetcompass:PanoramaWidgetCompass "
            + "panoramawidgetinfo:PanoramaWidgetInfo panoramawidgetshiftleft:PanoramaWidgetShift "
            + "panoramawidgetshiftright:PanoramaWidgetShift panoramawidgetastro:PanoramaWidgetAstro "
            + "panoramawidgettime:PanoramaWidgetTime panoramawidgetmoveup:PanoramaWidgetMoveTimeOnOff "
            + "panoramawidgetmovedown:PanoramaWidgetMoveTimeOnOff panoramaview:PanoramaView panoramalogotext:T",
        "activity_panoramadata menubarPanorama:MenuBar menubottombarPanorama:MenuBottomBar "
            + "panoramadataviewList:L",
        "activity_pdfimage menubarPdfimage:MenuBar menubottombarPdfimage:MenuBottomBar "
            + "pdfimageviewImageView:PDFTrackImageView",
        "activity_pdftrack menubarPdftrack:MenuBar menubottombarPdftrack:MenuBottomBar "
            + "pdftrackviewImageView:PDFTrackImageView",
        "activity_photocustompicker photocustompickerRecycleview:androidx.recyclerview.widget.RecyclerView "
            + "menubarPhotocustompicker:MenuBar menubottombarPhotocustompicker:MenuBottomBar "
            + "menubarPhotocustompickerRadius10:B menubarPhotocustompickerRadius50:B "
            + "menubarPhotocustompickerRadius100:B menubarPhotocustompickerRadius200:B "
            + "menubarPhotocustompickerRadius300:B menubarPhotocustompickerRadius500:B "
            + "menubarPhotocustompickerRadius1000:B photoplayview:PhotoPlayView photoplayviewButton:I "
            + "photoplayviewPrev:I photoplayviewNext:I photoplayviewClose:I photoplayviewDirection:V",
        "activity_profile menubarProfile:MenuBar menubottombarProfile:MenuBottomBar profiledataviewList:L",
        "activity_purchase menubarPurchase:MenuBar purchaseviewDesc:T purchaseviewStatus:T "
            + "purchaseviewStatus2:T purchaseviewButton:B purchaseviewButton2:B googleplayButton:B",
        "activity_route menubarRoute:MenuBar menubottombarRoute:MenuBottomBar "
            + "routeviewFolder:GPSFolderSmallView routeviewList:L",
        "activity_routepoint menubarPoint:MenuBar menubottombarPoint:MenuBottomBar pointviewList:L "
            + "pointscrollview:H pointview:SectionView photoplayview:PhotoPlayView photoplayviewButton:I "
            + "photoplayviewPrev:I photoplayviewNext:I photoplayviewClose:I photoplayviewDirection:V "
            + "routepointlayout:R",
        "activity_section menubarSection:MenuBar menubottombarSection:MenuBottomBar sectiondataviewList:L",
        "activity_selectorroutepoint menubarPoint:MenuBar menubottombarPoint:MenuBottomBar pointviewList:L",
        "activity_settings menubarSettings:MenuBar settingsviewList:L",
        "activity_track menubarTrack:MenuBar menubottombarTrack:MenuBottomBar "
            + "trackviewFolder:GPSFolderSmallView trackviewList:L",
        "activity_trackseg trackseglayout:R menubarSeg:MenuBar menubottombarSeg:MenuBottomBar segviewList:L "
            + "segscrollview:H segbottomview:SectionBottomView segview:SectionView photoplayview:PhotoPlayView "
            + "photoplayviewButton:I photoplayviewPrev:I photoplayviewNext:I photoplayviewClose:I "
            + "photoplayviewDirection:V",
        "activity_waypoint menubarWaypoint:MenuBar menubottombarWaypoint:MenuBottomBar "
            + "waypointviewFolder:GPSFolderSmallView waypointviewList:L photoplayview:PhotoPlayView "
            + "photoplayviewButton:I photoplayviewPrev:I photoplayviewNext:I photoplayviewClose:I "
            + "photoplayviewDirection:V",
        "activity_webview menubarWeb:MenuBar menubottombarWeb:MenuBottomBar helpviewWeb:android.webkit.WebView",
        "backupcloudlistitem_layout backupCloudTitle:T backupCloudModel:T backupCloudDate:T backupCloudFlag:T "
            + "backupCloudButton:B",
        "colorspinneritem_layout ColorView:X TextView:T",
        "contourprop_layout contourprop_enable_check:I contourprop_enable_button:B contourprop_auto_check:I "
            + "contourprop_auto_button:B contourprop_step_content:S contourprop_substep_content:S "
            + "contourprop_maincolor_content:S contourprop_mainalpha_content:S contourprop_mainthick_check:I "
            + "contourprop_mainthick_button:B contourprop_subcolor_content:S contourprop_subalpha_content:S "
            + "contourprop_subthick_check:I contourprop_subthick_button:B",
        "custommapmuxprop_layout custommapmuxprop_strength_spinner:S custommapmuxprop_mux_spinner:S",
        "custommapviewitem_layout custommapviewCheck:I custommapviewTitle:T custommapviewDate:T "
            + "custommapviewButton:B custommapviewStrength:B custommapviewShow:B custommapviewrow:Y",
        "downloadviewitem_layout downloadviewCheck:I downloadviewTitle:T downloadviewSize:T downloadviewRow:Y",
        "dropdownhistoryselector_layout searchHistoryListView:L",
        "dropdownmaplistselector_layout centerMapListView:L",
        "dropdownmaplistselectoritem_blank dropdownmaplistselectorItemTitle:T",
        "dropdownmaplistselectoritem_region dropdownmaplistselectorSectionTitle:T",
        "dropdownmaplistselectoritem_section dropdownmaplistselectorSectionTitle:T",
        "fileviewitem_layout fileitemtitle:T fileitemdate:T fileitemsize:T fileitemRow:Y",
        "finditem_layout finditemtitle:T finditemyomi:T finditemalt:T",
        "finditemgps_layout finditemIcon:V finditemtitle:T finditemyomi:T finditemalt:T finditemfolder:T",
        "finditemhistory_layout finditemtitle:T finditemref:T",
        "geofeatureeditproperty_layout geofeatureeditprop_key_edit:E geofeatureeditprop_key_clear:B "
            + "geofeatureeditprop_value_edit:E geofeatureeditprop_value_clear:B",
        "geofeaturenameproperty_layout geofeaturenameprop_name_edit:E geofeaturenameprop_name_clear:B",
        "geofeaturesdrawingview_layout penButton:I eraserButton:I undoButton:I redoButton:I scrollButton:I",
        "geofeaturestylecircleprop_layout geofeatureprop_radius_text:T geofeatureprop_radius_edit:E "
            + "geofeatureprop_radius_clear:B geofeatureprop_linesize_content:S geofeatureprop_linecolor_content:S "
            + "geofeatureprop_linealpha_content:S geofeatureprop_fillcolor_content:S "
            + "geofeatureprop_fillalpha_content:S geofeatureprop_linestyle_solid:B geofeatureprop_linestyle_dash:B "
            + "geofeatureprop_linestyle_dot:B",
        "geofeaturestylelineprop_layout geofeatureprop_linesize_content:S geofeatureprop_linecolor_content:S "
            + "geofeatureprop_linealpha_content:S geofeatureprop_linestyle_solid:B geofeatureprop_linestyle_dash:B "
            + "geofeatureprop_linestyle_dot:B",
        "geofeaturestylepointprop_layout geofeatureprop_pointsize_content:S "
            + "geofeatureprop_pointcolor_content:S geofeatureprop_pointalpha_content:S",
        "geofeaturestylepolygonprop_layout geofeatureprop_polygonsize_content:S "
            + "geofeatureprop_polygoncolor_content:S geofeatureprop_polygonalpha_content:S "
            + "geofeatureprop_fillcolor_content:S geofeatureprop_fillalpha_content:S "
            + "geofeatureprop_linestyle_solid:B geofeatureprop_linestyle_dash:B geofeatureprop_linestyle_dot:B",
        "geofeatureviewitem_layout geofeatureviewCheck:I geofeatureviewTitle:T geofeatureviewDate:T "
            + "geofeatureviewButton:B geofeatureviewShow:B geofeatureviewrow:Y",
        "gpsfoldersmall_layout gpsfoldersmallList:H gpsfoldersmallButton:B",
        "hsbcolorpickerview_layout hsbcolorview_hue:HueColorPicker hsbcolorview_sb:SBColorPicker "
            + "hsbcolorview_edit_r:E hsbcolorview_edit_g:E hsbcolorview_edit_b:E hsbcolorview_edit_hue:E "
            + "hsbcolorview_edit_sat:E hsbcolorview_edit_bri:E hsbcolorview_color:B hsbcolorview_original:B",
        "iconlist_layout iconlistview_list:L iconlistview_tab0:B iconlistview_tab1:B iconlistview_tab2:B "
            + "iconlistview_tab3:B iconlistview_tab4:B iconlistview_tab5:B iconlistview_tab6:B iconlistview_tab7:B "
            + "iconlistview_tab8:B iconlistview_tab9:B",
        "iconlistrow2_layout iconlistrowImage0:I iconlistrowButton0:B iconlistrowImage1:I iconlistrowButton1:B "
            + "iconlistrowImage2:I iconlistrowButton2:B iconlistrowImage3:I iconlistrowButton3:B iconlistrowImage4:I "
            + "iconlistrowButton4:B",
        "iconlistrow_title_layout iconlistrow_title:T",
        "importendview_layout importend_title:T importend_trkfolder_image:I importend_trkfolder_button:B "
            + "importend_rtefolder_image:I importend_rtefolder_button:B importend_wptfolder_image:I "
            + "importend_wptfolder_button:B importend_iconwpt_image:I importend_iconrte_image:I "
            + "importend_info_text:T importend_show:B importend_hide:B",
        "longprogressview_layout longprogressTitle:T longprogressCountTitle:T longprogressCount:T "
            + "longprogressBar:P longprogressButton:B",
        "mapcustomlayerprop_layout mapcustomlayerprop_palette_text:T mapcustomlayerprop_palette_spinner:S "
            + "mapcustomlayerprop_id1:B mapcustomlayerprop_id2:B mapcustomlayerprop_name_edit:E "
            + "mapcustomlayerprop_name_clear:B mapcustomlayerprop_mux_button_and:B "
            + "mapcustomlayerprop_mux_button_or:B mapcustomlayerprop_bg_gamma_spinner:S "
            + "mapcustomlayerprop_bg_color_spinner:S mapcustomlayerprop_map_gamma_spinner:S "
            + "mapcustomlayerprop_map_color_spinner:S mapcustomlayerprop_opacity_spinner:S "
            + "mapcustomlayerprop_googlemaptype_button_normal:B mapcustomlayerprop_googlemaptype_button_hybrid:B "
            + "mapcustomlayerprop_googlemaptype_button_terrain:B",
        "maphistoryitem_layout historyitemnum:T historyitemtitle:T historyitemmap:T historyitemtime:T",
        "maphistoryitemamber_layout historyitemnum:T historyitemtitle:T historyitemmap:T historyitemtime:T",
        "mapmenu_layout:R menuMapMenuTable:G menuMapMenuScrollView:O menuMapMenuHeaderText:T scrollToEnd:B "
            + "scrollToTop:B menuMapMenu:R",
        "mapmenurow_layout:android.widget.TableRow mapmenurowIcon:V mapmenurowButton:B mapmenurowItem:B",
        "mapmenurowcustomlayer_layout:android.widget.TableRow mapmenurowIcon:V mapmenurowButton:B "
            + "mapmenurowItem:B mapmenurowCustomLayerIcon:V mapmenurowCustomLayerButton:B",
        "mapmuxprop_layout mapmuxprop_palette_text:T mapmuxprop_palette_spinner:S "
            + "mapmuxprop_bg_gamma_spinner:S mapmuxprop_bg_color_spinner:S mapmuxprop_map_gamma_spinner:S "
            + "mapmuxprop_map_color_spinner:S",
        "mapsourceselectorviewitem_blank mapsourceselectorItemTitle:T mapsourceselectorItemRow:R",
        "mapsourceselectorviewitem_section mapsourceselectorItemSectionTitle:T",
        "menubar_layout menuBarItem1:B menuBarItem2:B menuBarLayout:F menubarprogressbar:P menuBarTitle:T "
            + "menuBarBack:B menuBarItem3:B menuBarItem4:B",
        "menubottombar_layout menuBottomBarItem0:B menuBottomBarItem1:B menuBottomBarItem2:B "
            + "menuBottomBarItem3:B menuBottomBarLayout:Y menuBottomBarItem4:B menuBottomBarTitle:T",
        "menuview_landscape_layout menuMapImage:V menuMapButton:X menuFindButton:X menuGPSButton:X "
            + "menuToolButton:X menuSettingButton:X",
        "menuview_layout menuMapImage:V menuMapButton:X menuFindButton:X menuGPSButton:X menuToolButton:X "
            + "menuSettingButton:X",
        "menuviewdownload_layout menuStop:B menuProgressbar:P menuProgressText:T menuMapImage:V "
            + "menuMapButton:X menuFindButton:X menuGPSButton:X menuToolButton:X menuSettingButton:X",
        "navipointprop_layout record_track_check:I record_track_text:B dest_alarm_check:I dest_alarm_text:B "
            + "dest_alarm_play:I dest_alarm_dist_spinner:S dest_alarm_type_spinner:S dest_alarm_count_spinner:S "
            + "alarm_speech_check:I alarm_speech_text:B interval_speech_check:I interval_speech_text:B "
            + "interval_speech_spinner:S interval_speech_content1_spinner:S interval_speech_content2_spinner:S "
            + "interval_speech_content3_spinner:S interval_speech_content4_spinner:S "
            + "interval_speech_content5_spinner:S interval_speech_content6_spinner:S "
            + "interval_speech_content7_spinner:S",
        "navirouteprop_layout record_track_check:I record_track_text:B auto_alarm_check:I auto_alarm_text:B "
            + "auto_alarm_dist_spinner:S pass_alarm_check:I pass_alarm_text:B pass_alarm_play:I "
            + "pass_alarm_dist_spinner:S pass_alarm_type_spinner:S pass_alarm_count_spinner:S dest_alarm_check:I "
            + "dest_alarm_text:B dest_alarm_play:I dest_alarm_dist_spinner:S dest_alarm_type_spinner:S "
            + "dest_alarm_count_spinner:S alarm_speech_check:I alarm_speech_text:B interval_speech_check:I "
            + "interval_speech_text:B interval_speech_spinner:S interval_speech_content1_spinner:S "
            + "interval_speech_content2_spinner:S interval_speech_content3_spinner:S "
            + "interval_speech_content4_spinner:S interval_speech_content5_spinner:S "
            + "interval_speech_content6_spinner:S interval_speech_content7_spinner:S",
        "navitrackprop_layout record_track_check:I record_track_text:B dist_alarm_check:I dist_alarm_text:B "
            + "dist_alarm_play:I dist_alarm_dist_spinner:S dist_alarm_type_spinner:S dist_alarm_count_spinner:S "
            + "dest_alarm_check:I dest_alarm_text:B dest_alarm_play:I dest_alarm_dist_spinner:S "
            + "dest_alarm_type_spinner:S dest_alarm_count_spinner:S alarm_speech_check:I alarm_speech_text:B "
            + "interval_speech_check:I interval_speech_text:B interval_speech_spinner:S "
            + "interval_speech_content1_spinner:S interval_speech_content2_spinner:S "
            + "interval_speech_content3_spinner:S interval_speech_content4_spinner:S "
            + "interval_speech_content5_spinner:S interval_speech_content6_spinner:S "
            + "interval_speech_content7_spinner:S",
        "naviview_minimize_layout sw_button:I",
        "naviview_point_horz_layout sw_button:I time_title:T time_value:B dist_title:T dist_value:B "
            + "infodist_title:T infodist_value:B infoalt_title:T infoalt_value:B infodelay_title:T infodelay_value:B "
            + "infoacc_title:T infoacc_value:B",
        "naviview_point_layout sw_button:I time_title:T time_value:B dist_title:T dist_value:B "
            + "infodist_title:T infodist_value:B infoalt_title:T infoalt_value:B infodelay_title:T infodelay_value:B "
            + "infoacc_title:T infoacc_value:B",
        "naviview_point_small_layout sw_button:I time_title:T time_value:B dist_title:T dist_value:B "
            + "infodist_title:T infodist_value:B infoalt_title:T infoalt_value:B infodelay_title:T infodelay_value:B "
            + "infoacc_title:T infoacc_value:B",
        "naviview_route_horz_layout sw_button:I pass_title:T pass_image:I pass_value:B time_title:T "
            + "time_value:B dist_title:T dist_value:B infodist_title:T infodist_value:B infoalt_title:T "
            + "infoalt_value:B infodelay_title:T infodelay_value:B infoacc_title:T infoacc_value:B",
        "naviview_route_layout sw_button:I pass_title:T pass_image:I pass_value:B time_title:T time_value:B "
            + "dist_title:T dist_value:B infodist_title:T infodist_value:B infoalt_title:T infoalt_value:B "
            + "infodelay_title:T infodelay_value:B infoacc_title:T infoacc_value:B",
        "naviview_route_small_layout sw_button:I pass_title:T pass_image:I pass_value:B time_title:T "
            + "time_value:B dist_title:T dist_value:B infodist_title:T infodist_value:B infoalt_title:T "
            + "infoalt_value:B infodelay_title:T infodelay_value:B infoacc_title:T infoacc_value:B",
        "naviview_track_horz_layout sw_button:I time_title:T time_value:B dist_title:T dist_value:B "
            + "infodist_title:T infodist_value:B infoalt_title:T infoalt_value:B infodelay_title:T infodelay_value:B "
            + "infoacc_title:T infoacc_value:B",
        "naviview_track_layout sw_button:I time_title:T time_value:B dist_title:T dist_value:B "
            + "infodist_title:T infodist_value:B infoalt_title:T infoalt_value:B infodelay_title:T infodelay_value:B "
            + "infoacc_title:T infoacc_value:B",
        "naviview_track_small_layout sw_button:I time_title:T time_value:B dist_title:T dist_value:B "
            + "infodist_title:T infodist_value:B infoalt_title:T infoalt_value:B infodelay_title:T infodelay_value:B "
            + "infoacc_title:T infoacc_value:B",
        "palettealtmodify_layout palettealtmodify_title:T palettealtmodify_edit:E",
        "paletteeditviewitem_layout paletteeditviewCheck:I paletteeditviewEdit:E paletteeditviewUnit:B "
            + "paletteeditviewMenu:B paletteeditviewColor:B paletteeditviewrow:Y",
        "palettemuxprop_layout palettemuxprop_strength_spinner:S",
        "paletteviewitem_layout paletteviewCheck:I paletteviewTitle:T paletteviewDate:T paletteviewButton:B "
            + "paletteviewMux:B paletteviewType:B paletteviewrow:Y",
        "panoramaastroprop_layout panoramaastroprop_trail_check:I panoramaastroprop_trail_button:B "
            + "panoramaastroprop_time_spinner:S",
        "panoramadataprop_layout panoramadataprop_name_edit:E panoramadataprop_memo_edit:E",
        "panoramadataviewitem_layout panoramadataCheck:I panoramadataTitle:T panoramadataDate:T "
            + "panoramadataAlt:T panoramadataGround:T panoramadataDist:T panoramadataAstro:T panoramadataButton:B "
            + "panoramadataButton2:B panoramadataButton3:B panoramadataButton4:B",
        "panoramadatetime_layout panoramadatetimeDateButton:B panoramadatetimeDateCurrent:B "
            + "panoramadatetimeTimeButton:B panoramadatetimeTimeCurrent:B",
        "panoramanameprop_layout panoramanameprop_info:T panoramanameprop_move:B panoramanameprop_profile:B",
        "panoramaprop_layout panoramaprop_alt_edit:E panoaramaprop_dist_spinner:S panoramaprop_alt_unit:T "
            + "panoramaprop_mag_spinner:S panoramaprop_wpt_check:I panoramaprop_wpt_button:B panoramaprop_alt_std:B",
        "panoramawidgetastro_layout panoramawidgetastroImage:V panoramawidgetastroButton:B",
        "panoramawidgetmovetimeonoff_layout panoramawidgetmovetimeImage:V",
        "panoramawidgetshift_layout widgetshiftImage:V widgetshiftButton:B",
        "panoramawidgettime_layout panoramawidgettimeButton:B",
        "panoramawptprop_layout panoramawptprop_info:T panoramawptprop_icon:V panoramawptprop_move:B "
            + "panoramawptprop_profile:B panoramawptprop_edit:B",
        "pdfpaperprop_layout pdfpaperprop_paper_A4:B pdfpaperprop_paper_A3:B pdfpaperprop_paper_B4:B "
            + "pdfpaperprop_paper_B5:B pdfpaperprop_paper_A2:B pdfpaperprop_orientaion_portrait:B "
            + "pdfpaperprop_orientaion_landscape:B pdfpaperprop_scale_spinner:S",
        "pdftrackprop_layout pdftrackprop_name_edit:E pdftrackprop_name_clear:B pdftrackprop_date_check:I "
            + "pdftrackprop_date_button:B pdftrackprop_arrow_check:I pdftrackprop_arrow_button:B "
            + "pdftrackprop_removestart_none:B pdftrackprop_removestart_1km:B pdftrackprop_removestart_5km:B "
            + "pdftrackprop_removestart_10km:B pdftrackprop_removestart_20km:B pdftrackprop_removelast_none:B "
            + "pdftrackprop_removelast_1km:B pdftrackprop_removelast_5km:B pdftrackprop_removelast_10km:B "
            + "pdftrackprop_removelast_20km:B pdftrackprop_graph_spinner:S",
        "photocustompickerimageitem_layout image_view:V check_box:C date_view:T",
        "playmenuview_layout playbutton:I playtext:T playswitch:W playsettings:B",
        "profiledataviewitem_layout profiledataviewCheck:I profiledataviewTitle:T profiledataviewDate:T "
            + "profiledataviewSize:T profiledataviewButton:B",
        "renameprop_layout renameprop_title:T renameprop_name_edit:E renameprop_name_clear:B",
        "routemultiprop_layout routemultiprop_width_text:T routemultiprop_width_content:S "
            + "routemultiprop_rate_text:T routemultiprop_rate_content:S routemultiprop_color_text:T "
            + "routemultiprop_color_content:S routemultiprop_alpha_content:S routemultipropWidthRadioImage:V "
            + "routemultipropWidthRadioButton:B routemultipropColorRadioImage:V routemultipropColorRadioButton:B "
            + "routemultipropRateRadioImage:V routemultipropRateRadioButton:B",
        "routepointmultiprop_layout routepointmultipropIconRadioImage:V routepointmultipropIconRadioButton:B "
            + "routepointmultipropIconImage:V routepointmultipropIconTitle:T routepointmultipropIconButton:B",
        "routepointprop_layout routepointprop_name_edit:E routepointprop_alt_edit:E routepointprop_yomi_edit:E "
            + "routepointprop_memo_edit:E routepointprop_latlon_content:T routepointprop_date_content:T "
            + "routepointprop_icon_image:V routepointprop_icon_button:B routepointprop_name_clear:B "
            + "routepointprop_alt_clear:B routepointprop_yomi_clear:B routepointprop_memo_clear:B",
        "routepointviewitem_layout routepointviewCheck:I routepointviewIcon:V routepointviewTitle:T "
            + "routepointviewAlt:T routepointviewDist:T routepointviewDate:T routepointviewRow:Y",
        "routeviewitem_layout routeviewCheck:I routeviewButton:B routeviewNumber:T routeviewTitle:T "
            + "routeviewColor:X routeviewDate:T routeviewRate:T routeviewItemButton2:B routeviewRow:Y",
        "searchtableheader_layout:R searchheaderEditText:E searchheaderClear:B",
        "sectionbottomview_layout buildingButton:B buildingImage:V buildingButtonText:T trackPlayTime:T "
            + "trackPlayButton:I expandButton:B expandImage:V",
        "sectionbuttons_easyplot_layout sectionbuttonsAppend:B sectionbuttonsDelete:B sectionbuttonsEasy:B",
        "sectionbuttons_layout sectionbuttonsAppend:B sectionbuttonsDelete:B",
        "sectionbuttons_pdf_layout sectionbuttonsAppend:B",
        "sectionbuttons_road_easyplot_layout sectionbuttonsAppend:B sectionbuttonsDelete:B "
            + "sectionbuttonsRoad:B sectionbuttonsEasy:B",
        "sectiondataviewitem_layout sectiondataviewCheck:I sectiondataviewTitle:T sectiondataviewDate:T "
            + "sectiondataviewSize:T sectiondataviewButton:B",
        "sectionprop_layout sectionprop_title:T sectionprop_name_edit:E sectionprop_size_content:T "
            + "sectionprop_date_content:T sectionprop_name_clear:B",
        "selectorgeofeatureviewitem_layout geofeatureviewTitle:T geofeatureviewDate:T geofeatureviewButton:B "
            + "geofeatureviewrow:Y",
        "selectorroutepointviewitem_layout routepointviewIcon:V routepointviewTitle:T routepointviewAlt:T "
            + "routepointviewDist:T routepointviewDate:T routepointviewItemButton2:B routepointviewRow:Y",
        "selectorrouteviewitem_layout routeviewTitle:T routeviewColor:X routeviewDate:T routeviewRate:T "
            + "routeviewItemButton2:B routeviewRow:Y",
        "selectortrackviewitem_layout trackviewTitle:T trackviewColor:X trackviewDate:T trackviewRate:T "
            + "trackviewItemButton2:B trackviewRow:Y",
        "selectorwaypointviewitem_layout waypointviewIcon:V waypointviewOverlay:V waypointviewPhoto:V "
            + "waypointviewTitle:T waypointviewDate:T waypointviewItemButton1:B waypointviewItemButton2:B "
            + "waypointviewRow:Y",
        "smartfeatureviewitem_layout smartfeatureviewName:T smartfeatureviewValue:T smartfeatureviewrow:Y",
        "smartmenu_layout smartmenubutton:B smartmenutitle:B",
        "timepickerfull_layout timepicker_hour:N timepicker_min:N timepicker_sec:N",
        "trackendview_layout trackend_name_edit:E trackend_folder_image:I trackend_folder_button:B "
            + "trackend_cleanup_switch:W trackend_info_text:T trackend_ok:B trackend_sns:B trackend_name_clear:B "
            + "trackend_segview:SectionView trackend_parent:X",
        "trackinfoview_layout trackinfoview_title:T trackinfoview_weatherlayout:F "
            + "trackinfoview_weatherbutton:B trackinfoview_weatherimage:V trackinfoview_text:T",
        "trackmultiprop_layout trackmultiprop_width_text:T trackmultiprop_width_content:S "
            + "trackmultiprop_rate_text:T trackmultiprop_rate_content:S trackmultiprop_color_text:T "
            + "trackmultiprop_color_content:S trackmultiprop_alpha_content:S trackmultipropWidthRadioImage:V "
            + "trackmultipropWidthRadioButton:B trackmultipropColorRadioImage:V trackmultipropColorRadioButton:B "
            + "trackmultipropRateRadioImage:V trackmultipropRateRadioButton:B",
        "trackprop_layout trackpropview_infolayout:F trackpropview_infobutton:B trackprop_title:T "
            + "trackprop_name_edit:E trackprop_memo_edit:E trackprop_start_content:T trackprop_stop_content:T "
            + "trackprop_duration_content:T trackprop_dist_content:T trackprop_accdist_content:T "
            + "trackprop_count_content:T trackprop_width_content:S trackprop_rate_content:S "
            + "trackprop_color_content:S trackprop_alpha_content:S trackprop_name_clear:B trackprop_memo_clear:B "
            + "trackprop_folder_image:I trackprop_folder_button:B",
        "tracksegviewitem_layout tracksegviewCheck:I tracksegviewNum:T tracksegviewAlt:T tracksegviewDist:T "
            + "tracksegviewSpeed:T tracksegviewDate:T tracksegviewrow:Y",
        "trackviewitem_layout trackviewCheck:I trackviewButton:B trackviewNumber:T trackviewTitle:T "
            + "trackviewColor:X trackviewDate:T trackviewRate:T trackviewItemButton2:B trackviewRow:Y",
        "waypointmultiprop_layout waypointmultipropIconRadioImage:V waypointmultipropIconRadioButton:B "
            + "waypointmultipropAlarmRadioImage:V waypointmultipropAlarmRadioButton:B waypointmultipropIconImage:V "
            + "waypointmultipropIconTitle:T waypointmultipropIconButton:B waypointmultipropAlarmImage:V "
            + "waypointmultipropAlarmButton:B waypointmultipropAlarmTitle:T",
        "waypointprop_layout waypointprop_phototable:Y waypointprop_linearlayout:X waypointprop_alarm_text:T "
            + "waypointprop_alarmspeech_text:T waypointprop_alarmspeech_text2:T waypointprop_name_edit:E "
            + "waypointprop_alt_edit:E waypointprop_yomi_edit:E waypointprop_memo_edit:E "
            + "waypointprop_alarmspeech_edit:E waypointprop_alarm_check:I waypointprop_alarmspeech_play:I "
            + "waypointprop_position_type:B waypointprop_position_dat1:B waypointprop_position_dat2:B "
            + "waypointprop_date_content:T waypointprop_icon_image:V waypointprop_icon_button:B "
            + "waypointprop_loadphoto:B waypointprop_camera:B waypointprop_name_clear:B waypointprop_alt_clear:B "
            + "waypointprop_alt_read:B waypointprop_yomi_clear:B waypointprop_memo_clear:B "
            + "waypointprop_folder_image:I waypointprop_folder_button:B",
        "waypointviewitem_layout waypointviewCheck:I waypointviewIcon:V waypointviewOverlay:V "
            + "waypointviewPhoto:V waypointviewButton:B waypointviewTitle:T waypointviewDate:T "
            + "waypointviewItemButton1:B waypointviewItemButton2:B waypointviewRow:Y",
        "widgetcompass_layout widgetcompassBase:V widgetcompassArrow:V widgetcompassButton:B",
        "widgetdesktopgps widgetdesktopgpsButton:B widgetdesktopgpsImage:V",
        "widgetdesktoptarget widgetdesktoptargetButton:B widgetdesktoptargetImage:V",
        "widgetfullscreenbutton widgetfullscreenbuttonButton:B widgetfullscreenbuttonImage:V",
        "widgethistorybutton widgethistorybuttonButton:B widgethistorybuttonImage:V",
        "widgetlogobutton widgetlogobuttonButton:B",
        "widgetmapgroup widgetmapgroupButton:B",
        "widgetmapmux widgetmapmuxButton:B widgetmapmuxImage:V",
        "widgetplusbutton widgetplusButtonButton:B widgetplusButtonImage:V",
        "widgetzoomdown widgetzoomButtonMinus:B widgetzoomImageMinus:V",
        "widgetzoomup widgetzoomButtonPlus:B widgetzoomImagePlus:V"
    };

    /**
     * One-letter codes for framework widgets in android.widget; a letter's position here picks the
     * class name at the same position in WIDGETS. X and G are absent on purpose because type()
     * handles them before this lookup. A letter that is in neither place makes indexOf return -1,
     * and WIDGETS[-1] throws ArrayIndexOutOfBoundsException.
     */
    private static final String LETTERS = "BTESIVLPWCNFRYHO";
    private static final String[] WIDGETS = {"Button", "TextView", "EditText", "Spinner", "ImageButton", "ImageView",
            "ListView", "ProgressBar", "Switch", "CheckBox", "NumberPicker", "FrameLayout", "RelativeLayout",
            "LinearLayout", "HorizontalScrollView", "ScrollView"};

    /**
     * Turns a class code from the table into a Class by checking, in order, the two android.view
     * codes, then one-letter widget codes, then dotted and bare names. Because the length check
     * comes before the dot check, a class of this package whose name is one letter long could not
     * be written bare; it would be read as a widget letter. An unknown class name makes
     * Class.forName throw ClassNotFoundException, which the test method passes on and which ends
     * the run as an error rather than an assertion failure.
     */
    private static Class<?> type(String code) throws ClassNotFoundException {
        // View lives in android.view, not android.widget, so it cannot go through the widget
        // prefix. Because every view is a View, X only proves that the id exists, which suits ids
        // that the code uses without a narrower cast, such as ColorView or folderviewRoot.
        if (code.equals("X")) return View.class;
        // ViewGroup is also outside android.widget, so it is special-cased like View. It accepts
        // any container, as with menuMapMenuTable in mapmenu_layout.
        if (code.equals("G")) return ViewGroup.class;
        // For example, S resolves to android.widget.Spinner and N to android.widget.NumberPicker.
        if (code.length() == 1) return Class.forName("android.widget." + WIDGETS[LETTERS.indexOf(code)]);
        // A name with a dot is taken as fully qualified, for example android.webkit.WebView or
        // androidx.recyclerview.widget.RecyclerView. A bare name such as MenuBar or
        // PanoramaWidgetShift gets this package's prefix, giving com.cyratix.superdem.MenuBar.
        return Class.forName(code.contains(".") ? code : "com.cyratix.superdem." + code);
    }

    /**
     * The RobolectricTestRunner supplies the Android framework and the app's resources on the JVM,
     * so inflation, R lookups and findViewById all run without a device. The whole table is one
     * test, so a report shows only the first layout that breaks.
     */
    @Test
    public void everyLayoutHoldsTheViewsTheCodeLooksUp() throws Exception {
        // setup() drives the activity through its start-up lifecycle and returns a live instance.
        // Its themed context is shared by every inflation below, so theme attributes that the
        // layouts reference resolve the same way they would inside a running AppCompatActivity.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Each entry is handled on its own with a fresh parent, so the order of LAYOUTS does not
        // matter, and an id that appears in many layouts (photoplayview, sw_button,
        // dest_alarm_check) is checked separately in each one.
        for (String line : LAYOUTS) {
            // Tokens are split on single spaces, so exactly one space must separate them,
            // including across the string concatenations. Two spaces in a row would produce an
            // empty token, and the empty field name would then make getField throw. parts[0] is
            // the layout head; the rest are id:class pairs.
            String[] parts = line.split(" ");
            // head[0] is the layout's R.layout field name; head[1] exists only when the entry
            // names a root class, as in mapmenu_layout:R or
            // mapmenurow_layout:android.widget.TableRow.
            String[] head = parts[0].split(":");
            // A new FrameLayout per layout keeps findViewById limited to that layout's views.
            // Inflating into a parent also gives the root's layout_ attributes a parent to be
            // measured against. It lets layouts whose root is a merge tag inflate, because those
            // require a parent with attachToRoot true.
            FrameLayout parent = new FrameLayout(activity);
            // The layout name is a string, so reflection reads the static int from the generated
            // R.layout class; a name with no such field throws NoSuchFieldException. With
            // attachToRoot true, the inflated root is added to parent and becomes its child at
            // index 0, which the root check below relies on. Any InflateException from a bad
            // attribute or an unloadable custom view class also ends the test here.
            LayoutInflater.from(activity).inflate(R.layout.class.getField(head[0]).getInt(null), parent, true);
            // The root check runs only when a root class was given; all other layouts are checked
            // only through their listed ids.
            if (head.length > 1) {
                // isInstance accepts subclasses, so a root of a class derived from the expected
                // one, such as a TableRow when LinearLayout is asked for, still passes. The
                // message is the whole table line, which identifies both the layout and the
                // expected root code.
                assertTrue(line, type(head[1]).isInstance(parent.getChildAt(0)));
            }
            // Starts at 1 because parts[0] is the head already consumed above. An entry with only
            // a head checks nothing beyond inflation and the optional root.
            for (int i = 1; i < parts.length; i++) {
                // p[0] is the R.id field name and p[1] the class code. A token without a colon
                // gives a one-element array, and reading p[1] then throws
                // ArrayIndexOutOfBoundsException.
                String[] p = parts[i].split(":");
                // The id is read from R.id by reflection in the same way as the layout, so an id
                // that no longer exists anywhere in the resources throws NoSuchFieldException.
                // findViewById searches the parent and all its descendants depth first and returns
                // the first match. If one layout holds an id twice, only the earliest occurrence
                // is checked. Views put into the tree by include tags or by custom view
                // constructors are searched too.
                View view = parent.findViewById(R.id.class.getField(p[0]).getInt(null));
                // A null here means the id is defined somewhere in the app but not inside this
                // layout. The message names both the layout and the missing id.
                assertNotNull(head[0] + " lacks " + p[0], view);
                // Like the root check, this passes for the expected class or any subclass. So B
                // also accepts a Switch or CheckBox, since both derive from Button, and V accepts
                // an ImageButton, since it extends ImageView. The message shows the class actually
                // inflated, which differs from the expected one on failure.
                assertTrue(head[0] + ": " + p[0] + " is " + view.getClass().getName(), type(p[1]).isInstance(view));
            }
        }
    }
}
