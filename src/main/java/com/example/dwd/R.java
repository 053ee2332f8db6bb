package com.example.dwd;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int white = 2131035432;
  }

  public static final class drawable {
    private drawable() {}

    public static int badge_bg = 2131165308;

    public static int bottom_panel_background = 2131165309;

    public static int card_bg = 2131165318;

    public static int circle_green_bg = 2131165319;

    public static int ic_cab = 2131165349;

    public static int ic_check_circle = 2131165356;

    public static int ic_launcher_background = 2131165362;

    public static int ic_launcher_foreground = 2131165363;

    public static int input_bg = 2131165377;

    public static int input_bg_selector = 2131165378;

    public static int moving_car = 2131165401;

    public static int outline_add_location_alt_24 = 2131165453;

    public static int rounded_bottom_sheet = 2131165461;

    public static int rounded_card_bg = 2131165462;

    public static int rounded_orange_bg = 2131165463;

    public static int rounded_title_bg = 2131165464;
  }

  public static final class id {
    private id() {}

    public static int bottomPanel = 2131230824;

    public static int bottomSheetCard = 2131230825;

    public static int btnAddVehicle = 2131230835;

    public static int btnAnotherBooking = 2131230836;

    public static int btnBack = 2131230837;

    public static int btnBookCab = 2131230838;

    public static int btnBookMore = 2131230839;

    public static int btnCallDriver = 2131230840;

    public static int btnCancel = 2131230841;

    public static int btnCancelRide = 2131230842;

    public static int btnCollectCashAndHome = 2131230843;

    public static int btnConfirm = 2131230844;

    public static int btnConfirmBooking = 2131230845;

    public static int btnContinue = 2131230846;

    public static int btnCurrentAction = 2131230847;

    public static int btnDelete = 2131230848;

    public static int btnGetOtp = 2131230849;

    public static int btnGoHome = 2131230850;

    public static int btnInCityContinue = 2131230851;

    public static int btnMyLocation = 2131230852;

    public static int btnOneWay = 2131230853;

    public static int btnOutstationContinue = 2131230854;

    public static int btnRefreshTrip = 2131230855;

    public static int btnReportDriver = 2131230856;

    public static int btnRoundTrip = 2131230857;

    public static int btnShareTrip = 2131230858;

    public static int btnSubmit = 2131230859;

    public static int btnTrack = 2131230860;

    public static int btnVerifyOtp = 2131230861;

    public static int cardAuto = 2131230866;

    public static int cardBike = 2131230867;

    public static int cardBooking = 2131230868;

    public static int cardCab = 2131230869;

    public static int cardDetails = 2131230870;

    public static int cardDriver = 2131230871;

    public static int cardInCity = 2131230872;

    public static int cardMyBookings = 2131230873;

    public static int cardOutstation = 2131230874;

    public static int cardPackage = 2131230875;

    public static int cardTopBar = 2131230876;

    public static int cardTrackingDetails = 2131230877;

    public static int chkAccept = 2131230889;

    public static int customToolbar = 2131230913;

    public static int cvCurrentBooking = 2131230915;

    public static int drawer_layout = 2131230945;

    public static int etBrand = 2131230962;

    public static int etDate = 2131230963;

    public static int etDrop = 2131230964;

    public static int etModel = 2131230965;

    public static int etName = 2131230966;

    public static int etOtp = 2131230967;

    public static int etPhone = 2131230968;

    public static int etPickup = 2131230969;

    public static int etRegNo = 2131230970;

    public static int etSearch = 2131230971;

    public static int etTime = 2131230972;

    public static int fabAddVehicle = 2131230976;

    public static int fabMyLocation = 2131230977;

    public static int headerLayout = 2131231004;

    public static int imgDriverProfile = 2131231022;

    public static int imgShield = 2131231023;

    public static int imgVehicle = 2131231024;

    public static int ivDwdIcon = 2131231034;

    public static int ivMovingGif = 2131231035;

    public static int layoutCabCategories = 2131231040;

    public static int layoutDetails = 2131231041;

    public static int llOtpSection = 2131231051;

    public static int llVaeCredit = 2131231052;

    public static int map = 2131231054;

    public static int mapView = 2131231055;

    public static int menu_bookings = 2131231081;

    public static int menu_logout = 2131231082;

    public static int menu_my_vehicles = 2131231083;

    public static int menu_profile = 2131231084;

    public static int nav_view = 2131231118;

    public static int pbLoading = 2131231172;

    public static int progressBar = 2131231198;

    public static int progressBarVerify = 2131231199;

    public static int radioSelect = 2131231203;

    public static int recyclerPackages = 2131231206;

    public static int rootLayout = 2131231214;

    public static int rvBookings = 2131231217;

    public static int rvCustomerVehicles = 2131231218;

    public static int rvEstimates = 2131231219;

    public static int rvSuggestions = 2131231220;

    public static int rvVehicleSelection = 2131231221;

    public static int spinnerBodyType = 2131231263;

    public static int spinnerFuel = 2131231264;

    public static int spinnerTransmission = 2131231265;

    public static int swipeRefresh = 2131231289;

    public static int tabLayout = 2131231290;

    public static int tileAuto = 2131231324;

    public static int tileBike = 2131231325;

    public static int tileCab = 2131231326;

    public static int tileDriver = 2131231327;

    public static int title = 2131231329;

    public static int toolbar = 2131231333;

    public static int tvBillBaseFare = 2131231349;

    public static int tvBillBookingId = 2131231350;

    public static int tvBillExtraKm = 2131231351;

    public static int tvBillGrandTotal = 2131231352;

    public static int tvBillNightCharge = 2131231353;

    public static int tvBillTollParking = 2131231354;

    public static int tvBillTotalDistance = 2131231355;

    public static int tvBookingId = 2131231356;

    public static int tvCarDetails = 2131231357;

    public static int tvCarName = 2131231358;

    public static int tvCarNumber = 2131231359;

    public static int tvCurrentDetails = 2131231360;

    public static int tvCurrentStatus = 2131231361;

    public static int tvCurrentTripStatus = 2131231362;

    public static int tvDate = 2131231363;

    public static int tvDriverName = 2131231364;

    public static int tvDriverPhone = 2131231365;

    public static int tvHeader = 2131231366;

    public static int tvMessage = 2131231367;

    public static int tvPackageTitle = 2131231368;

    public static int tvPaymentMode = 2131231369;

    public static int tvPickup = 2131231370;

    public static int tvSelectedAddress = 2131231371;

    public static int tvSelectedVehicle = 2131231372;

    public static int tvServiceType = 2131231373;

    public static int tvStatus = 2131231374;

    public static int tvTitle = 2131231375;

    public static int tvTrackingStatus = 2131231376;

    public static int txtDate = 2131231377;

    public static int txtDetails = 2131231378;

    public static int txtDistanceLeft = 2131231379;

    public static int txtDriverName = 2131231380;

    public static int txtDrop = 2131231381;

    public static int txtDropLocation = 2131231382;

    public static int txtETA = 2131231383;

    public static int txtEstimatedFare = 2131231384;

    public static int txtHeaderMsg = 2131231385;

    public static int txtName = 2131231386;

    public static int txtPackageName = 2131231387;

    public static int txtPackagePrice = 2131231388;

    public static int txtPickup = 2131231389;

    public static int txtPickupLocation = 2131231390;

    public static int txtPrice = 2131231391;

    public static int txtServicesTitle = 2131231392;

    public static int txtStatus = 2131231393;

    public static int txtTime = 2131231394;

    public static int txtVehicleFare = 2131231395;

    public static int txtVehicleTitle = 2131231396;

    public static int txtVehicleType = 2131231397;
  }

  public static final class layout {
    private layout() {}

    public static int activity_add_customer_vehicle = 2131427356;

    public static int activity_bill = 2131427357;

    public static int activity_booking_success = 2131427358;

    public static int activity_cab_booking = 2131427359;

    public static int activity_cab_confirm = 2131427360;

    public static int activity_complete_profile = 2131427361;

    public static int activity_confirm_booking = 2131427362;

    public static int activity_customer_home = 2131427363;

    public static int activity_customer_vehicles = 2131427364;

    public static int activity_driver_packages = 2131427365;

    public static int activity_google_map_picker = 2131427366;

    public static int activity_hire_driver_trip_type = 2131427367;

    public static int activity_live_tracking = 2131427368;

    public static int activity_login = 2131427369;

    public static int activity_main = 2131427370;

    public static int activity_my_bookings = 2131427371;

    public static int activity_select_variant = 2131427372;

    public static int activity_splash = 2131427373;

    public static int bottom_sheet_estimates = 2131427377;

    public static int bottom_sheet_vehicle_selection = 2131427378;

    public static int dialog_security_verification = 2131427397;

    public static int item_booking = 2131427400;

    public static int item_cab_estimate = 2131427401;

    public static int item_driver_package = 2131427402;

    public static int item_vehicle = 2131427403;

    public static int view_tracking_bottom_panel = 2131427476;
  }

  public static final class menu {
    private menu() {}

    public static int base_menu = 2131558400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;
  }

  public static final class string {
    private string() {}

    public static int address_format = 2131820571;

    public static int app_name = 2131820575;

    public static int confirm_booking = 2131820611;

    public static int confirm_location = 2131820612;

    public static int date_hint = 2131820614;

    public static int detecting_location = 2131820615;

    public static int drop_hint = 2131820616;

    public static int error_address = 2131820618;

    public static int error_fetch_address = 2131820619;

    public static int fetching_address = 2131820627;

    public static int gcm_defaultSenderId = 2131820628;

    public static int google_api_key = 2131820629;

    public static int google_app_id = 2131820630;

    public static int google_crash_reporting_api_key = 2131820631;

    public static int google_maps_key = 2131820632;

    public static int google_storage_bucket = 2131820633;

    public static int invalid_location = 2131820636;

    public static int my_location = 2131820743;

    public static int package_name = 2131820746;

    public static int package_price = 2131820747;

    public static int pickup_hint = 2131820753;

    public static int pickup_location = 2131820754;

    public static int project_id = 2131820763;

    public static int search_hint = 2131820764;

    public static int search_item = 2131820765;

    public static int select_date = 2131820770;

    public static int select_time = 2131820771;

    public static int selected_location = 2131820772;

    public static int selected_package = 2131820773;

    public static int status = 2131820776;

    public static int status_text = 2131820778;

    public static int time_hint = 2131820779;

    public static int wait_message = 2131820780;
  }

  public static final class style {
    private style() {}

    public static int AppCard = 2131886091;

    public static int Base_Theme_DwD = 2131886169;

    public static int IconText = 2131886382;

    public static int ServiceCardContent = 2131886445;

    public static int ServiceCardDisabledStyle = 2131886446;

    public static int ServiceCardDisabledText = 2131886447;

    public static int ServiceCardStyle = 2131886448;

    public static int ServiceCardText = 2131886449;

    public static int SubText = 2131886541;

    public static int ThemeOverlay_App_DatePicker = 2131886802;

    public static int ThemeOverlay_App_TimePicker = 2131886803;

    public static int TitleText = 2131886924;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132017152;

    public static int data_extraction_rules = 2132017153;
  }
}
