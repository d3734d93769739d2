#!/usr/bin/env python3
# Run after resources_from_tables.py: writes the resources that the code reads by name (R.*) and the texts of table strings.
"""Named resources that the code reads through R (ids, strings, drawables, layouts)."""
import os, re, shutil, struct, zlib
RES = '' + os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main') + '/res/'
IDS = """file_icon file_name checkbox_readable checkbox_writable checkbox_executable ml_view btnAction btnBrowse btnCall btnCameraPic btnCameraRec btnClear btnCollapse btnDialogView btnExtButton btnLoadPic
btnMapPoint btnPhotoTake btnPlay btnSelect btn_linked_drop btn_linked_edit btn_linked_open
content xone_auto_text xone_egt xone_email xone_frame_nextbtn xone_layout_collapse xone_phone_number xone_text_edit xone_text_view
camera_view exposure_seekbar flash_view message options_button options_container photo_preview_image preview_controller_container
record_top_separator recording_timer shutter_button switch_camera_view timer_button video_preview video_preview_controller zoom_seekbar""".split()
STRINGS = {'http_auth_dialog_title': 'Authentication required', 'select_file': 'Select file',
           'replica_notify_ticker': 'Replication', 'replica_notify_title': 'Replication finished',
           'location_channel_name': 'Location',
           'location_all_providers_disabled': 'Location is turned off. Please enable GPS or network location.',
           'location_gps_disabled': 'GPS is turned off.', 'location_network_disabled': 'Network location is turned off.',
           'map_change_type': 'Map type', 'map_pois_button': 'POIs',
           'bluetooth_not_available': 'Bluetooth is not available', 'bluetooth_enabling': 'Enabling Bluetooth…',
           'bluetooth_searching_devices': 'Searching for devices…',
           'bluetooth_pairing_requested': 'Pairing requested, accept it and choose the device again',
           'nfc_tag_emulation': 'NFC tag emulation',
           'replicator_title': 'Replicator', 'replicator_notification_text': 'Replicating data',
           'replicator_widget_default_data': 'Tap to replicate', 'replicator_started_toast': 'Replicator started',
           'replicator_no_servers': 'No replication server configured', 'replicator_receiving': 'Receiving operations',
           'replicator_finished_ok': 'Replication finished', 'replicator_finished_error': 'Replication failed',
           'replicator_sent': 'Operations sent', 'replicator_connecting': 'Connecting',
           'hotswap_server_starting': 'Starting hotswap server', 'hotswap_no_network': 'No network',
           'hotswap_delete_app': 'Delete this app?', 'hotswap_scan_prompt': 'Scan the QR code',
           'hotswap_scan_prompt_for_device': 'Scan the QR code shown on %1$s',
           'hotswap_scan_failed': 'Could not read the QR code', 'hotswap_download_in_progress': 'A download is in progress',
           'hotswap_download_finished': 'Download finished'}
DRAWABLES = """xone_back ic_dialog_alert ph_camera_capture_button ph_check ph_ic_circle ph_ic_flash_auto ph_ic_flash_light ph_ic_flash_off
ph_ic_rectangle ph_ic_switch_camera ph_ic_timer_10_cyan ph_ic_timer_5_cyan ph_ic_timer_off_white ph_rotate
replicator_notification_icon replicator_status_default replicator_status_two replicator_status_three default_file_icon
hotswap_default_app_icon hotswap_notification_icon""".split() + ['button_' + b for b in """backbutton parentbutton listmodebutton
smallgridbutton mediumgridbutton largegridbutton closebutton ok save menu""".split()]
A = 'xmlns:android="http://schemas.android.com/apk/res/android"'
MP = 'android:layout_width="match_parent" android:layout_height="match_parent"'
WW = 'android:layout_width="wrap_content" android:layout_height="wrap_content"'
MW = 'android:layout_width="match_parent" android:layout_height="wrap_content"'
LAYOUTS = {   # name -> xml: just the views the code looks up
    'activity_base': '<FrameLayout %s %s/>' % (A, MP),
    'replicator_widget': '<LinearLayout %s %s android:orientation="horizontal">\n'
        '    <ImageView android:id="@+id/replicator_widget_status" %s/>\n'
        '    <LinearLayout %s android:orientation="vertical">\n'
        '        <TextView android:id="@+id/replicator_widget_title" %s android:text="@string/replicator_title"/>\n'
        '        <TextView android:id="@+id/replicator_widget_data" %s android:text="@string/replicator_widget_default_data"/>\n'
        '    </LinearLayout>\n</LinearLayout>' % (A, MW, WW, WW, WW, WW),
    'file_browser': ('<LinearLayout %s %s android:orientation="vertical">\n'
        '    <LinearLayout %s android:orientation="horizontal">\n' % (A, MP, MW)
        + ''.join('        <ImageButton android:id="@+id/%s" %s android:src="@drawable/button_%s" android:contentDescription="%s"/>\n' % (b, WW, b.lower(), b)
                  for b in ('backButton', 'parentButton', 'listModeButton', 'smallGridButton', 'mediumGridButton',
                            'largeGridButton', 'closeButton')) +
        '    </LinearLayout>\n'
        '    <androidx.appcompat.widget.AppCompatSpinner android:id="@+id/pathSpinner" %s/>\n'
        '    <androidx.appcompat.widget.AppCompatAutoCompleteTextView android:id="@+id/searchInput" %s/>\n'
        '    <androidx.recyclerview.widget.RecyclerView android:id="@+id/fileList" android:layout_width="match_parent" android:layout_height="0dp" android:layout_weight="1"/>\n'
        '    <LinearLayout android:id="@+id/confirmBar" %s android:orientation="horizontal">\n'
        '        <androidx.appcompat.widget.AppCompatImageButton android:id="@+id/confirmButton" %s android:src="@drawable/button_ok" android:contentDescription="OK"/>\n'
        '    </LinearLayout>\n</LinearLayout>' % (MW, MW, MW, WW)),
    'activity_text_viewer': '<LinearLayout %s %s android:orientation="vertical">\n'
        '    <LinearLayout %s android:orientation="horizontal">\n'
        '        <ImageButton android:id="@+id/text_viewer_back" %s android:src="@drawable/button_backbutton" android:contentDescription="Back"/>\n'
        '        <TextView android:id="@+id/text_viewer_title" %s/>\n'
        '        <ImageButton android:id="@+id/text_viewer_save" %s android:src="@drawable/button_save" android:contentDescription="Save"/>\n'
        '    </LinearLayout>\n'
        '    <EditText android:id="@+id/text_viewer_editor" %s android:gravity="top"/>\n</LinearLayout>' % (A, MP, MW, WW, WW, WW, MP),
    'activity_database_viewer': '<LinearLayout %s %s android:orientation="vertical">\n'
        '    <LinearLayout %s android:orientation="horizontal">\n'
        '        <ImageButton android:id="@+id/database_viewer_back" %s android:src="@drawable/button_backbutton" android:contentDescription="Back"/>\n'
        '        <TextView android:id="@+id/database_viewer_title" %s/>\n'
        '        <ImageButton android:id="@+id/database_viewer_menu" %s android:src="@drawable/button_menu" android:contentDescription="Menu"/>\n'
        '    </LinearLayout>\n'
        '    <androidx.recyclerview.widget.RecyclerView android:id="@+id/database_viewer_list" %s/>\n</LinearLayout>' % (A, MP, MW, WW, WW, WW, MP),
    'action_list_item': '<TextView %s android:id="@android:id/text1" %s android:padding="12dp"/>' % (A, MW),
    'hotswap_setup': '<LinearLayout %s %s android:orientation="vertical">\n'
        '    <TextView android:id="@+id/hotswap_status" %s/>\n'
        '    <TextView android:id="@+id/hotswap_user" %s/>\n'
        '    <androidx.recyclerview.widget.RecyclerView android:id="@+id/hotswap_app_list" %s/>\n</LinearLayout>' % (A, MP, WW, WW, MP),
    'qr_code_scan_activity': '<FrameLayout %s %s>\n'
        '    <androidx.camera.view.PreviewView android:id="@+id/qr_preview_view" %s/>\n</FrameLayout>' % (A, MP, MP),
}
APP_ITEM = ('<com.pelvera.android.hotswap.views.AppListViewItem %s %s android:orientation="vertical">\n'
    '    <ImageView android:id="@+id/hotswap_app_icon" android:layout_width="48dp" android:layout_height="48dp"/>\n'
    '    <TextView android:id="@+id/hotswap_app_title" %s/>\n'
    '    <ProgressBar android:id="@+id/hotswap_current_file_progress" style="@android:style/Widget.ProgressBar.Horizontal" %s/>\n'
    '    <TextView android:id="@+id/hotswap_current_file_progress_label" %s/>\n'
    '    <ProgressBar android:id="@+id/hotswap_total_progress" style="@android:style/Widget.ProgressBar.Horizontal" %s/>\n'
    '    <TextView android:id="@+id/hotswap_total_progress_label" %s/>\n'
    '</com.pelvera.android.hotswap.views.AppListViewItem>' % (A, MW, WW, MW, WW, MW, WW))
LAYOUTS.update({'dimen_id_a': APP_ITEM, 'dimen_id_b': APP_ITEM})
LAYOUTS['calendar_header'] = ('<LinearLayout %s android:id="@id/layout_tenth" %s android:orientation="vertical">\n'
    '    <LinearLayout android:id="@id/layout_eighth" %s android:orientation="horizontal">\n'
    '        <ImageButton android:id="@id/layout_fifth" %s android:src="@drawable/icon_secondary" android:contentDescription="Previous"/>\n'
    '        <TextView android:id="@id/layout_first" android:layout_width="0dp" android:layout_height="wrap_content" android:layout_weight="1"/>\n'
    '        <ImageButton android:id="@id/layout_fourth" %s android:src="@drawable/icon_secondary" android:contentDescription="Next"/>\n'
    '        <ImageButton android:id="@id/layout_third" %s android:src="@drawable/icon_secondary" android:contentDescription="Add"/>\n'
    '        <ImageButton android:id="@id/layout_sixth" %s android:src="@drawable/icon_primary" android:contentDescription="Day/week"/>\n'
    '        <ImageButton android:id="@id/layout_seventh" %s android:src="@drawable/icon_tertiary" android:contentDescription="Month"/>\n'
    '    </LinearLayout>\n'
    '    <LinearLayout android:id="@id/layout_ninth" %s android:orientation="horizontal">\n'
    '        <TextView android:id="@id/layout_second" %s/>\n'
    '    </LinearLayout>\n</LinearLayout>' % (A, MW, MW, WW, WW, WW, WW, WW, MW, WW))
LAYOUTS['camera_viewfinder'] = ('<merge %s>\n    <View android:layout_width="240dp" android:layout_height="240dp"'
    ' android:layout_gravity="center" android:background="@drawable/ph_ic_rectangle"/>\n</merge>' % A)
LAYOUTS['bluetooth_device_selector'] = ('<LinearLayout %s %s android:orientation="vertical">\n'
    '    <androidx.recyclerview.widget.RecyclerView android:id="@+id/deviceList" android:layout_width="match_parent" android:layout_height="0dp" android:layout_weight="1"/>\n'
    '    <Button android:id="@+id/deleteButton" %s android:text="@string/delete"/>\n</LinearLayout>' % (A, MP, MW))
LAYOUTS['animator_page'] = ('<com.pelvera.android.calendarview.CurlViewAnimator %s android:id="@id/animator" %s/>' % (A, MP))
ANIMS = {'hotswap_item_loading': '<alpha %s android:fromAlpha="0.3" android:toAlpha="1.0" android:duration="600"'
         ' android:repeatMode="reverse" android:repeatCount="infinite"/>' % A}
STYLES = {'dialog_animation': '@android:style/Animation.Dialog'}
TEXTS = {'app_marker_name': 'runtime.app', 'app_marker_file': '@string/app_marker_name', 'bug_report_url': 'http://localhost/bugreport', 'report_sent_title': 'Report sent',
         'report_sent_message': 'The error report was sent', 'report_failed_title': 'Report not sent',
         'report_failed_message': 'The error report could not be sent', 'ok': 'OK', 'resstrings_a': 'OK', 'cancel': 'Cancel', 'yes': 'Yes', 'no': 'No', 'resstrings_no': 'No', 'resstrings_j': '%1$s', 'resstrings_u': '%1$s', 'device_id_config': '{}'}
MENUS = {
    'main_menu': '<menu %s>\n    <item android:id="@id/menu_view_mode" android:title="@string/menu_mode_agenda"/>\n'
        '    <item android:id="@id/menu_replica" android:title="Replica"/>\n'
        '    <item android:id="@id/menu_background" android:title="Background"/>\n'
        '    <item android:id="@id/menu_exit" android:title="Exit"/>\n</menu>' % A,
}

def png(path, rgb):
    """A 24x24 PNG of one solid colour."""
    raw = b''.join(b'\0' + bytes(rgb) * 24 for _ in range(24))
    chunk = lambda k, d: struct.pack('>I', len(d)) + k + d + struct.pack('>I', zlib.crc32(k + d))
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 24, 24, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

v = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
v += ['    <item type="id" name="%s"/>' % i for i in IDS]
v += ['    <string name="%s">%s</string>' % kv for kv in sorted(STRINGS.items())]
# aapt takes type 1 for the first type that no public id pins, and type 1 must be attr: pin xml's type here
v.append('    <public type="xml" name="apduservice" id="0x7f150000"/>')
v.append('    <public type="anim" name="hotswap_item_loading" id="0x7f160000"/>')
v.append('    <public type="font" name="default_font" id="0x7f170000"/>')
v.append('</resources>')
open(RES + 'values/named.xml', 'w').write('\n'.join(v) + '\n')
for d in DRAWABLES:
    h = zlib.crc32(d.encode())
    png(RES + 'drawable/%s.png' % d, (48 + h % 176, 48 + (h >> 8) % 176, 48 + (h >> 16) % 176))
os.makedirs(RES + 'anim', exist_ok=True)
for folder, files in (('layout', LAYOUTS), ('menu', MENUS), ('anim', ANIMS)):
    for n, x in files.items():
        open(RES + '%s/%s.xml' % (folder, n), 'w').write('<?xml version="1.0" encoding="utf-8"?>\n' + x + '\n')
os.makedirs(RES + 'xml', exist_ok=True)
open(RES + 'xml/apduservice.xml', 'w').write('<?xml version="1.0" encoding="utf-8"?>\n'
    '<host-apdu-service xmlns:android="http://schemas.android.com/apk/res/android"\n'
    '    android:description="@string/nfc_tag_emulation" android:requireDeviceUnlock="false">\n'
    '    <aid-group android:category="other" android:description="@string/nfc_tag_emulation">\n'
    '        <aid-filter android:name="D2760000850101"/>\n    </aid-group>\n</host-apdu-service>\n')
# the font that the screens name: a copy of one that the machine has
os.makedirs(RES + 'font', exist_ok=True)
shutil.copyfile('/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf', RES + 'font/default_font.ttf')
os.makedirs(RES + 'values-sw600dp', exist_ok=True)
open(RES + 'values-sw600dp/bools.xml', 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n    <bool name="is_tablet">true</bool>\n</resources>\n')
tables = open(RES + 'values/tables.xml').read()
for name, parent in STYLES.items():
    tables = tables.replace('<style name="%s"/>' % name, '<style name="%s" parent="%s"/>' % (name, parent))
for name, value in TEXTS.items():
    tables = re.sub(r'(<string name="%s">)[^<]*(</string>)' % name, lambda m: m.group(1) + value + m.group(2), tables)
open(RES + 'values/tables.xml', 'w').write(tables)
