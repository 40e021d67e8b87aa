package app.panorama;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cards.PanoCard;
import app.cards.PoiCard;
import app.config.PlistSettings;
import app.config2.AppSettings;
import app.config2.MainActivity;
import app.data.EntityListenerAdapter;
import app.data.WelsaTra;
import app.data.Poi;
import app.data.RouteListener;
import app.data.SendaItem;
import app.diag.BitmapCache;
import app.diag.LogManager;
import app.view.BaseFragment;
import app.view.MinicardListener;
import app.view.PoiMinicardListenerAdapter;
import app.geo.GeoPoint;
import app.geo.MercatorPoint;
import app.gl.matrix.AtlasLoader;
import app.params.TextManager;
import app.params.ViewUtils;

import com.meldetec.library.extensions.augmentedreality.ARItem;
import com.meldetec.library.extensions.augmentedreality.ARItemConfig;
import com.meldetec.library.extensions.augmentedreality.JGARView;
import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;
import com.meldetec.rutando.visitaVillanueva.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import arview.JGARViewListener;
import arview.JGARViewListenerAdapter;
import sensors.SensorHub;

public class PanoFragment extends BaseFragment {
    private static final Interpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();

    // Controles visuales.
    private ImageView logoView;
    private View loadingFrame;
    private ProgressBar loadingView;
    private PoiMinicardView activeMinicard;
    private PoiMinicardView minicardView;
    private View listContainer;
    private View listFrame;
    private ListView listView;
    private ImageButton btnAudio;
    private ImageButton btnShowList;
    private ImageButton btnNext;
    private ImageButton btnPrevious;
    private TextView progressText;
    private TextView subTitle;
    private JGARView arView;

    // Proveedor de datos y alta en la pila.
    private WelsaTra panoSource;
    private MainActivity.BackStackEntry fragmentArgs;

    private ItemAdapter itemAdapter;
    private ARItem selectedItem;
    private GeoPoint location;
    private MediaPlayer mediaPlayer;

    // Toggles para estados del fragmento
    private float compassOrientation; // Orientación de la brújula
    private float threshold;
    private float maxWidth;
    private String pendingSelectId; // Item a seleccionar tras la carga
    private ArrayList panoramas; // Panoramas
    private boolean audioEnabled;
    private boolean listShown; // Si la lista se ha llegado a mostrar
    private boolean needsNavList; // Para saber si la minicard actualizará la lista de navegación al hacerse visible
    private boolean navTitleUnset; // Para saber si hay que poner los textos fijos en la minicard
    private boolean readyToShow; // Si ya se ha cargado el atlas
    private boolean loaded;
    private boolean itemSelected;
    private boolean minicardResized;
    private boolean listResized;
    private int audioPosition; // Posición del audio en milésimas de segundo
    private int currentPano; // Panorama actual
    private int startIndex;
    private String progressFormat; // Formato de texto para el indicador
    private RouteListener routeListener = new EntityListenerAdapter() {
        @Override
        public void onLoaded(WelsaTra guide) {
            loaded = true;
            refreshPanoItems();
        }

        @Override
        public void onPanoTiles(WelsaTra guide, AtlasLoader atlas) {
            // Enviamos las imágenes al motor OpenGL
            if (arView != null) {
                arView.setImageListGL(atlas);
            }
            readyToShow = true;
            refreshPanoItems();
        }
    };

    private ARItem.ARItemListener distanceListener = new ARItem.ARItemListenerAdapter() {
        @Override
        public void onDistanceChanged(ARItem item, final float dist) {
            if (activeMinicard != null) {
                // Distance updates arrive from the AR engine, so the change is posted to the
                // view's thread. activeMinicard is checked again when the post runs because the
                // hide animation may have cleared it by then.
                activeMinicard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activeMinicard != null) {
                            activeMinicard.setDistance(dist);
                        }
                    }
                });
            }
        }
    };

    private ItemAdapter.Listener itemListener = new ItemAdapter.Listener() {
        @Override
        public void onItemSelected(ItemAdapter adapter, ARItem item) {
            if (arView != null) {
                arView.lookAt(item);

                // Registrar en el log
                Poi poi = (Poi) item.getTag();
                LogManager.logData(76, poi != null ? poi.getName(): "");
            }
        }
    };

    private final Animator.AnimatorListener listAnimEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (listContainer != null) {
                AppSettings.refreshLayoutParams(listContainer);
            }
        }
    };

    private final Animator.AnimatorListener listHideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // When the slide-out ends, listContainer is set to null, so the next showList calls
            // showItemList again and it places the frame below the parent.
            listShown = false;
            ViewUtils.setVisibilityValue(listContainer, View.INVISIBLE);
            listContainer = null;
        }
    };

    private View.OnClickListener showListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showList();

            // Registrar en el log
            LogManager.log(50);
        }
    };

    private View.OnClickListener hideListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideItemList();

            // Registrar en el log
            LogManager.log(51);
        }
    };

    private final Animator.AnimatorListener minicardHideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            ViewUtils.setVisibilityValue(activeMinicard, View.INVISIBLE);
            // Clearing activeMinicard makes the next card selection go through showMinicard, which
            // puts the view below the parent again before it slides up.
            activeMinicard = null;
        }
    };

    private final Animator.AnimatorListener minicardShowListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (activeMinicard != null) {
                AppSettings.refreshLayoutParams(activeMinicard);
            }
        }
    };

    private final MinicardListener minicardListener = new PoiMinicardListenerAdapter() {
        @Override
        public void onCloseClicked(PoiMinicardView minicard) {
            if (arView != null) {
                arView.lookAt(null);
            }
        }

        @Override
        public void onNavigationSelected(PoiMinicardView minicard, String tag) {
            if (arView != null) {
                // Minicard navigation selects by tag; tags the adapter does not know are ignored.
                int pos = itemAdapter.indexOf(tag);
                if (pos >= 0) {
                    arView.lookAt((ARItem) itemAdapter.getItem(pos));
                }
            }
        }

        @Override
        public void onPoiClicked(PoiMinicardView minicard, Poi poi) {
            openPoiIfValid(poi);

            // Registrar en el log
            LogManager.logData(34, poi != null ? poi.getFichaText() : "");
        }
    };

    private View.OnClickListener panoNavListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showLoading();
            // Next moves by +1 and Previous by -1. The loading frame is shown first, and the AR
            // view's onLoaded hides it.
            showPanorama(currentPano + (view == btnNext ? 1 : -1), null);

            // Registrar en el log
            LogManager.log(view == btnNext ? 56 : 57);
        }
    };

    private final JGARViewListener arListener = new JGARViewListenerAdapter() {
        @Override
        public void onViewReady(JGARView source) {
            hideLoading();
        }

        @Override
        public void onTargetsLost(JGARView source, ArrayList items) {
            itemAdapter.setItems(items);
            updateNavigation(true);
        }

        @Override
        public void onPositionUpdated(JGARView source, MercatorPoint position) {
            location = position.toGeoPoint();

            // Actualizar la posición en el minicard desde el hilo de la vista
            if (activeMinicard != null) {
                activeMinicard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activeMinicard != null) {
                            activeMinicard.setUserLocation(location, false);
                        }
                    }
                });
            }
        }

        @Override
        public void onTouchMoved(JGARView source, final float heading, final float tilt) {
            compassOrientation = heading;

            if (activeMinicard != null) {
                activeMinicard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activeMinicard != null) {
                            activeMinicard.setCompassOrientation(compassOrientation);
                        }
                    }
                });
            }
        }

        @Override
        public boolean onMarkerTapped(JGARView source, ARItem item) {
            // Only items with a Poi tag can be selected, so the later casts of getTag to Poi in
            // onItemsSelected never see a null from an untagged item.
            return item.getTag() != null;
        }

        @Override
        public void onTargetsFound(JGARView source, ArrayList items) {
            // ¿Seleccionado algún elemento?
            if (items.size() > 0) {
                // setSelectedItem returns false when the same item is touched again, so a first
                // touch selects and a second touch on the same card opens its PDI.
                boolean itemChanged = setSelectedItem((ARItem) items.get(0));
                String name = "";
                int action;
                if (itemChanged) {
                    // Se ignora la selección provocada al centrar en el item pendiente.
                    if (itemSelected) {
                        itemSelected = false;
                        return;
                    }

                    // Centramos en el item, reproducimos su audio y ponemos su minicard
                    source.centerOnItem(selectedItem, true);
                    updateMinicard(selectedItem);
                    hideItemList();

                    if (audioEnabled && selectedItem.getTag() != null) {
                        playAudio(((Poi) selectedItem.getTag()).getNameFile());
                    }

                    // Registrar en el log
                    Poi poi = selectedItem != null ? ((Poi) selectedItem.getTag()) : null;
                    name = poi != null ? poi.getName() : "";
                    action = 41;
                } else {
                    // Hay tag (isSelectable así lo ha indicado).
                    // Si no es una ficha se ignora
                    if (!selectedItem.isCard()) {
                        return;
                    }

                    // Este segundo clic abre el PDI
                    Poi poi = (Poi) selectedItem.getTag();
                    openPoiIfValid(poi);

                    // Registrar en el log
                    name = poi != null ? poi.getFichaText() : "";
                    action = 49;
                }
                LogManager.logData(action, name);
            } else if (selectedItem != null) {
                // No hay selección. Se pulsa sobre el fondo.
                hideMinicard();
                stopAudio();
                setSelectedItem(null);
            }
        }
    };
    private final View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setAudioEnabled(!audioEnabled);

            // Registrar en el log
            LogManager.log(audioEnabled ? 30 : 31);
        }
    };

    @Override
    protected String getFragmentName() {
        return "PanoFragment";
    }

    @Override
    public boolean canGoBack() {
        return true;
    }

    /**
     * Obtiene una nueva instancia del fragmento.
     *
     * @return Una nueva instancia de fragmento de PanoFragment.
     */
    public static PanoFragment newInstance() {
        return new PanoFragment();
    }

    @Override
    public void onHiddenChanged(boolean visible) {
        super.onHiddenChanged(visible);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_jgview_05_pano, container, false);

        return setupView(layout, buildPageInfo(), savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        stopAudio();

        // Vaciar el adaptador
        if (listView != null) {
            listView.setAdapter(null);
        }
        // itemAdapter is only created when setupView had both a view and a back stack entry; this
        // line assumes that happened.
        itemAdapter.release();
        if (arView != null) {
            arView.pause();
        }

        // Vaciar referencias
        listContainer = null;
        activeMinicard = null;
        if (panoSource != null) {
            // The guide map is handed back through bridge.selectImage before the reference is
            // dropped.
            bridge.selectImage(panoSource);
            panoSource = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("pano", currentPano);
        if (arView != null) {
            outState.putFloat("hAngle", arView.getHorizontalOrientation());
            outState.putFloat("vAngle", arView.getVerticalOrientation());
            // The selected item is saved by its POI name, the same key that refreshPanoItems
            // matches against pendingSelectId. An empty string matches no name.
            outState.putString("selected", selectedItem != null ? ((Poi) selectedItem.getTag()).getName() : "");
            outState.putFloat("zoom", arView.getZoom());
            if(location != null) {
                // The longitude is saved as x and the latitude as y, which matches the GeoPoint(x,
                // y) rebuilt in setupView.
                outState.putDouble("location_x", location.longitude);
                outState.putDouble("location_y", location.latitude);
            }
        }
    }

    @Override
    public void onStart() {
        // Fades the logo in for 500 ms after a 500 ms delay; onStop stops it.
        ViewUtils.startAnimation(logoView, getContext(), android.R.anim.fade_in, 500, 500);
        if (arView != null) {
            arView.onResume();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        ViewUtils.stopAnimation(logoView);
        stopAudio();
        if (arView != null) {
            arView.onPause();
        }
        super.onStop();
    }

    /**
     * Establece el contenido de la vista a partir del alta en la pila.
     *
     * @param view           Vista raíz ya generada.
     * @param backStackEntry Alta en la pila de actividades.
     * @param restoredState  Estado del fragmento.
     * @return La misma vista.
     */
    private View setupView(View view, MainActivity.BackStackEntry backStackEntry, Bundle restoredState) {
        // Estado del fragmento
        Resources resources = getResources();
        threshold = resources.getDimensionPixelSize(R.dimen.view_00_poi_minicard_threshold_width);
        maxWidth = resources.getDimensionPixelSize(R.dimen.view_00_poi_minicard_max_width);
        setPanel(6);
        fragmentArgs = backStackEntry;
        readyToShow = false;
        loaded = false;
        setSelectedItem(null);
        minicardResized = false;
        listResized = false;
        audioPosition = -1;
        audioEnabled = true;
        itemSelected = false;
        listShown = false;
        needsNavList = true;
        navTitleUnset = true;

        // Extraer el logotipo de los iconos
        boolean hasContent = view != null && backStackEntry != null;
        if (hasContent) {
            logoView = (ImageView) view.findViewById(R.id.logo);
            // pano_icons is a list of icon names separated by "|". It becomes the logo's
            // animation; logoDuration from the plist defaults to 10000.
            ViewUtils.setImageDrawableIfNonNull(logoView, ViewUtils.buildAnimationDrawable(getContext(), TextManager.splitToList(TextManager.getInstance().getText("pano_icons"), "\\|"), PlistSettings.getInstance().getInt("logoDuration", 10000)));
        }

        if (hasContent) {
            // Extraer el panorama del alta
            startIndex = backStackEntry.getGuideId();
            panoSource = bridge.getImageAt(startIndex);

            // Crea el adaptador de items del listview
            itemAdapter = new ItemAdapter(view.getContext());
            itemAdapter.setListener(itemListener);

            // Recuperar el último item seleccionado
            Bundle args = restoredState != null ? restoredState : backStackEntry.getArguments();
            if (args != null) {
                pendingSelectId = args.getString("selected");

                // Localización actual
                location = new GeoPoint(args.getDouble("location_x"), args.getDouble("location_y"));
            } else {
                pendingSelectId = null;
            }

            // Vista del minicard
            minicardView = (PoiMinicardView) view.findViewById(R.id.minicardView);
            if (minicardView != null) {
                minicardView.setForcedShowDistance(true);
                minicardView.setListener(minicardListener);
                minicardView.setUsingMercatorRepresentation(true);
                minicardView.setNavigationGroupType(0);
            }

            // Marco de la lista
            listFrame = view.findViewById(R.id.listViewFrame);

            // Localiza la list view y establecer el adaptador
            listView = (ListView) view.findViewById(R.id.listView);
            if (listView != null) {
                listView.setAdapter(itemAdapter);
            }

            // Título del banner
            if (backStackEntry.hasPoi()) {
                TextView textView = (TextView) view.findViewById(R.id.bannerTitle);
                ViewUtils.setTextValue(textView, backStackEntry.getPoiTag());
            } else {
                SendaItem guide = backStackEntry.getGuide();
                // The guide title is split across up to 2 numbered "guide" tokens. The template
                // tokens in the layout's banner text are then filled by setBannerTitle.
                final List tokens = TextManager.addNumberedLines("guide", guide.getTitle(), 2, new ArrayList());
                tokens.add("guide");
                tokens.add(guide.getText());
                tokens.add("guidePackage");
                tokens.add(guide.getAreaText());
                setBannerTitle((TextView) view.findViewById(R.id.bannerTitle), tokens);
                guide.releaseBase();
            }

            // Subtitulo
            subTitle = (TextView) view.findViewById(R.id.bannerSubTitle);

            // Indicadores de progreso de carga
            loadingFrame = view.findViewById(R.id.loadingFrame);
            loadingView = (ProgressBar) view.findViewById(R.id.loadingView);

            // Panel de acciones
            btnShowList = (ImageButton) ViewUtils.setOnClick(view.findViewById(R.id.btnShowItemList), showListClickListener);
            ViewUtils.setOnClick(view.findViewById(R.id.btnHideItemList), hideListClickListener);

            // Navegación entre panoramas
            btnNext = (ImageButton) view.findViewById(R.id.btnNext);
            btnPrevious = (ImageButton) view.findViewById(R.id.btnPrevious);
            progressText = (TextView) view.findViewById(R.id.progressText);

            // Referencia a la vista
            arView = (JGARView) view.findViewById(R.id.arView);

            // Leer la plantilla
            progressFormat = progressText != null ? (String) progressText.getText() : "";

            // Paneles de depuración
            if (AppSettings.DEBUG) {
                ViewUtils.setVisibilityValue(view.findViewById(R.id.refreshGL), View.VISIBLE);
            }

            // Prepara la lista con los panoramas
            currentPano = -1;
            if (arView != null) {
                // Inicializar los sensores
                SensorHub.init(view.getContext());

                // Cargador de iconos
                arView.setBitmapLoader(BitmapCache.getInstance());

                // Cargar la capa del panorama y escuchar la carga
                panoSource.loadPanoLayer();
                panoSource.addListener(routeListener);
                panoSource.startLoad();

                arView.setListener(arListener);

                // Escala de los items
                float baseScale = getResources().getFraction(R.fraction.pano_scale, 1, 1);

                // Alto de los items cercanos y lejanos
                arView.setHeightNearARItem(1.5f * baseScale);
                arView.setHeightFarARItem(2.5f * baseScale);

                // Ancho de los items cercanos y lejanos
                arView.setWidthNearARItem(40.0f * baseScale);
                arView.setWidthFarARItem(baseScale * 20.0f);

                // Activamos el sensor
                arView.setSensorEnabled(true);

                // Cargar la lista de panoramas
                panoramas = PoiCard.loadPanoList(backStackEntry.getCardName(), startIndex);
                // With no panoramas, currentPano stays -1, the nav buttons get no listener, and
                // refreshPanoItems never builds items.
                if (panoramas.size() > 0) {
                    if (btnNext != null) {
                        btnNext.setOnClickListener(panoNavListener);
                    }
                    if (btnPrevious != null) {
                        btnPrevious.setOnClickListener(panoNavListener);
                    }
                    // The restored "pano" index selects the starting panorama; it defaults to 0.
                    showPanorama(args != null ? args.getInt("pano", 0) : 0, args); // Mostrar la primera posición por defecto
                }

                // Hay más de un panorama
                boolean hasArrows = panoramas.size() > 1;
                int vis = hasArrows ? View.VISIBLE : View.GONE;
                ViewUtils.setVisibilityValue(btnNext, vis);
                ViewUtils.setVisibilityValue(btnPrevious, vis);
                ViewUtils.setVisibilityValue(progressText, vis);
            }

            // Botón de audio
            btnAudio = (ImageButton) ViewUtils.setOnClick(view.findViewById(R.id.btnAudio), audioClickListener);
            boolean enabled = backStackEntry.isAudioEnabled();
            // Called last because setAudioEnabled uses btnAudio, which is looked up just above.
            setAudioEnabled(enabled);
        }
        return view;
    }

    /**
     * Oculta la lista de items.
     */
    private void hideItemList() {
        if (listContainer == null) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }
        listContainer.animate().setListener(null);
        listContainer.animate().cancel();
        // The old listener is removed before cancel so that cancelling does not trigger
        // listHideListener or listAnimEndListener from an earlier animation. The list then slides
        // down to the parent's bottom edge.
        listContainer.animate().y(((View) listContainer.getParent()).getHeight()).setDuration(500L).setInterpolator(INTERPOLATOR).setListener(listHideListener).start();
    }

    private void hideLoading() {
        if (loadingFrame != null) {
            loadingFrame.animate().alpha(0.0f).setDuration(500L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loadingFrame.setVisibility(View.GONE);
                    ViewUtils.setVisibilityValue(loadingView, View.GONE);
                }
            }).start();
        }
    }

    /**
     * Oculta el minicard.
     */
    private void hideMinicard() {
        // El objetivo es ocultar el objeto que se ha mostrado. Esta variable apunta a
        // aquel objeto que sigue activo hasta concluir su ciclo visual.
        if (activeMinicard == null) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }
        activeMinicard.animate().setListener(null);
        activeMinicard.animate().cancel();
        // setStartDelay(0) removes any delay left by the show animation in updateMinicard, so
        // hiding begins at once.
        activeMinicard.animate().y(((View) activeMinicard.getParent()).getHeight()).setStartDelay(0L).setDuration(400L).setInterpolator(INTERPOLATOR).setListener(minicardHideListener).start();
    }

    /**
     * Prepara la lista desplegable para mostrarse.
     */
    private void showItemList() {
        listContainer = listFrame;
        if (listContainer == null) {
            return;
        }

        // Volver al principio de la lista
        if (listView != null) {
            listView.setSelectionFromTop(0, 0);
        }

        // Colocar bajo el borde inferior del padre
        View parent = (View) listContainer.getParent();
        listContainer.setY(parent.getHeight());
        listContainer.setVisibility(View.VISIBLE);

        // Ajustar el ancho
        boolean wide = parent.getWidth() > threshold * BitmapCache.getInstance().getDensity();
        if (!listResized && wide) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listContainer.getLayoutParams();
            params.width = (int) (BitmapCache.getInstance().getDensity() * maxWidth);
            listContainer.setLayoutParams(params);
        }
    }

    /**
     * Prepara el minicard para mostrarse.
     */
    private void showMinicard() {
        activeMinicard = minicardView;
        if (activeMinicard == null) {
            return;
        }

        // Colocar bajo el borde inferior del padre
        View parent = (View) activeMinicard.getParent();
        activeMinicard.setCompassOrientation(compassOrientation);
        if (location != null) {
            activeMinicard.setUserLocation(location, false);
        }
        activeMinicard.setY(parent.getHeight());
        activeMinicard.setVisibility(View.VISIBLE);

        // Ajustar el ancho
        boolean wide = parent.getWidth() > threshold * BitmapCache.getInstance().getDensity();
        if (!minicardResized && wide) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activeMinicard.getLayoutParams();
            params.width = (int) (BitmapCache.getInstance().getDensity() * maxWidth);
            activeMinicard.setLayoutParams(params);
        }
    }

    /**
     * Establecer un panorama en el objeto cubo panorámico.
     *
     * @param index         Índice del panorama.
     * @param restoredState Estado guardado, puede ser null.
     */
    private void showPanorama(int index, Bundle restoredState) {
        // Protección
        if (currentPano == index) {
            return;
        }
        currentPano = index;

        if (arView != null) {
            // Cargar el panorama en el motor de realidad aumentada.
            PanoCard pano = (PanoCard) panoramas.get(index);

            // Subtitulo
            ViewUtils.setTextValue(subTitle, pano.getDescription());
            ViewUtils.setSelectedState(subTitle, true);

            // Establecer las caras
            arView.setPanorama(pano.getFaceFiles());

            // Rotación norte
            arView.setOffsetNorth(pano.getOffsetN());

            // Rango de campo de visión
            arView.setFOV(pano.getFov());
            arView.setZoomRangeFromScale(pano.getFovMin(), pano.getFovMax());
            arView.setYawRange(pano.getHAngleMin(), pano.getHAngleMax());
            arView.setPitchRange(pano.getVAngleMin(), pano.getVAngleMax());

            if (restoredState != null) {
                // Cargar de anterior estado (zoom y rotación)
                arView.setZoom(restoredState.getFloat("zoom", 1.0f), false);
                // The saved angles fall back to the panorama's own start angles when the bundle
                // lacks them, for example when the arguments came from the back stack entry and
                // not from saved state.
                arView.jumpTo(restoredState.getFloat("hAngle", pano.getHAngle()), restoredState.getFloat("vAngle", pano.getVAngle()));
            } else {
                // Orientación inicial del panorama
                arView.jumpTo(pano.getHAngle(), pano.getVAngle());
            }

            // Centro panorama
            arView.setCameraPoint(pano.getCenter());
            arView.setRangeVision(pano.getDistance());
        }

        // Actualizar próximo/anterior
        ViewUtils.setEnabledState(btnNext, currentPano < panoramas.size() - 1);
        ViewUtils.setEnabledState(btnPrevious, currentPano > 0);
        // progressFormat is the text the layout gave progressText. It takes a 1-based position and
        // a total: with 3 panoramas and currentPano 0 it shows position 1 of 3.
        ViewUtils.setTextValue(progressText, String.format(progressFormat, currentPano + 1, panoramas.size()));

        // Actualizar los items del panorama
        refreshPanoItems();
    }

    // Minicard

    /**
     * Muestra el minicard con los datos del item.
     *
     * @param poi Item a mostrar.
     */
    private void showMinicardFor(ARItem poi) {
        activeMinicard = minicardView;
        if (activeMinicard == null) {
            return;
        }

        ViewUtils.setVisibilityValue(activeMinicard, View.VISIBLE);

        // Checar que estamos en el ancho adecuado para aumentar el minicard
        if (!minicardResized) {
            activeMinicard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Ajustar el ancho
                    boolean wide = ((View) activeMinicard.getParent()).getWidth() > threshold * BitmapCache.getInstance().getDensity();
                    if (wide) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activeMinicard.getLayoutParams();
                        params.width = (int) (BitmapCache.getInstance().getDensity() * maxWidth);
                        activeMinicard.setLayoutParams(params);
                    }
                    // A one-shot layout listener: it checks the width after the first layout and
                    // then removes itself.
                    ViewUtils.removeLayoutListener(minicardView, this);
                }
            });
        }

        // Posición actual
        if (location != null) {
            activeMinicard.setUserLocation(location, false);
        }

        bindMinicard(poi);
        activeMinicard.animate().setListener(null);
        activeMinicard.animate().cancel();
    }

    /**
     * Reproduce el audio indicado.
     *
     * @param file Archivo de audio a reproducir.
     * @return Verdadero si se ha iniciado la carga del audio.
     */
    private boolean playAudio(File file) {
        // Siempre parar el audio anterior
        stopAudio();

        if (file == null || !file.exists()) {
            return false;
        }

        // Leer archivo
        try {
            FileInputStream fis = new FileInputStream(file);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(fis.getFD());
            // The stream can be closed once setDataSource has taken its file descriptor.
            fis.close();

            audioPosition = 0;
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // This locks the listener object, while stopAudio locks the fragment, so the
                    // two blocks do not exclude each other.
                    synchronized (this) {
                        if (mediaPlayer != null) {
                            // Playback starts from audioPosition, which is 0 for every new file.
                            mediaPlayer.seekTo(audioPosition);
                            mediaPlayer.start();
                        }
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // When playback ends the player is released and its field is set to null; the
                    // audio toggle stays as it was.
                    stopAudio();
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException io) {
            return false;
        }
        return true;
    }

    /**
     * Obtener un poi desplazado.
     *
     * @param poi   PDI.
     * @param local Configuración local.
     * @return El nuevo PDI si tiene offset configurado o el propio PDI.
     */
    private Poi offsetPoi(Poi poi, ARItemConfig local) {
        // An offset of 0.001 or less on both axes counts as none, and the original POI is returned
        // unchanged. For example, an offset of (0.0005, 0) keeps the original, while (0.002, 0)
        // makes a new Poi.
        if (local != null && (Math.abs(local.getOffsetX()) > 0.001 || Math.abs(local.getOffsetY()) > 0.001)) {
            return new Poi(poi, local.getOffsetX(), local.getOffsetY());
        }

        return poi;
    }

    /**
     * Activa o desactiva el audio.
     *
     * @param active Verdadero para activar el audio. Falso para detenerlo.
     */
    private void setAudioEnabled(boolean active) {
        audioEnabled = active;
        ViewUtils.setSelectedState(btnAudio, active);
        if (bridge != null) {
            bridge.setNavigationVisible(active, false);
        }

        // Parar todo el audio si se DESACTIVA el audio
        if (!active) {
            stopAudio();
        }
    }

    /**
     * Establece el item seleccionado actualmente (tocado).
     *
     * @param item PDI seleccionado.
     * @return Verdadero si ha cambiado la selección.
     */
    private boolean setSelectedItem(ARItem item) {
        if (selectedItem == item) {
            return false;
        }

        // Only text items get a distance listener. It moves off the previous item so that no
        // earlier selection keeps updating the card.
        if (selectedItem != null && selectedItem.isText()) {
            selectedItem.removeListener(distanceListener);
        }
        if (item != null && item.isText()) {
            // Sólo texto goza de oyente para la distancia
            item.addListener(distanceListener);
        }
        selectedItem = item;
        return true;
    }

    /**
     * Abre el PDI proporcionado.
     *
     * @param path    Texto para la ficha.
     * @param routeId Identificador en la ruta.
     */
    private void openPoi(String path, int routeId) {
        if (fragmentArgs == null) {
            return;
        }

        // Cerrar sonido
        stopAudio();

        // Abrir la ficha
        MainActivity.BackStackEntry entry = fragmentArgs;
        super.reportResult(path, routeId, entry, entry.getPoiTag(), entry.getPoiName());
    }

    private void openPoiIfValid(Poi poi) {
        if (poi != null && poi.hasFicha()) {
            openPoi(poi.getFichaText(), poi.getRouteId());
        }
    }

    /**
     * Despliega la lista completa de items.
     */
    private void showList() {
        // listShown guards against a second slide-in while the list is shown; only the hide
        // animation's end clears it.
        if (listShown) {
            return;
        }
        listShown = true;

        // Se muestra la lista deslizando desde abajo.
        if (listContainer == null) {
            // showItemList places the frame just below the parent; the animation then lifts it
            // until its bottom meets the parent's bottom.
            showItemList();
        }
        if (listContainer == null) {
            return;
        }

        View parent = (View) listContainer.getParent();
        listContainer.animate().setListener(null);
        listContainer.animate().cancel();
        listContainer.animate().y(parent.getHeight() - listContainer.getHeight()).setDuration(800L).setInterpolator(INTERPOLATOR).setListener(listAnimEndListener).start();
    }

    private void showLoading() {
        if (loadingFrame != null) {
            loadingFrame.setAlpha(0.0f);
            loadingFrame.setVisibility(View.VISIBLE);
            ViewUtils.setVisibilityValue(loadingView, View.VISIBLE);
            loadingFrame.animate().alpha(1.0f).setDuration(500L).setListener(null).start();
        }
    }

    /**
     * Oculta o muestra el minicard mediante una animación.
     *
     * @param poi Puede ser null.
     */
    private void updateMinicard(ARItem poi) {
        if (poi == null) {
            return;
        }
        if (poi.isCard()) {
            // activeMinicard stays set while the card is shown, so a second card only rebinds and
            // animates again; it is not placed below the parent a second time.
            if (activeMinicard == null) {
                showMinicard();
            }
            if (activeMinicard == null) {
                return;
            }

            View parent = (View) activeMinicard.getParent();
            bindMinicard(poi);
            activeMinicard.animate().setListener(null);
            activeMinicard.animate().cancel();
            // If the item list is open, the card waits 500 ms before sliding up, roughly the
            // length of the list's 500 ms slide-out started just after in onItemsSelected.
            activeMinicard.animate().y(parent.getHeight() - activeMinicard.getHeight()).setStartDelay(listShown ? 500L : 0L).setDuration(400L).setInterpolator(INTERPOLATOR).setListener(minicardShowListener).start();
        } else {
            hideMinicard();
        }
    }

    /**
     * Detiene el sonido.
     */
    private void stopAudio() {
        if (mediaPlayer != null) {
            // stop, reset and release run in that order, and afterwards the field is null, so a
            // later stopAudio call does nothing.
            synchronized (PanoFragment.this) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();

                mediaPlayer = null;
                audioPosition = -1;
            }
        }
    }

    /**
     * Actualiza el contenido de la ficha con un PDI cargado.
     *
     * @param poi Nuevo PDI.
     */
    private void bindMinicard(ARItem poi) {
        // Obtener la ficha del PDI
        activeMinicard.setPoi((Poi) poi.getTag());
        // Only text items show a distance; -1 is passed for items that are not text.
        activeMinicard.setDistance(poi.isText() ? poi.getDistance() : -1.0f);

        // Representar la jerarquía de navegación
        updateNavigation(needsNavList);
    }

    /**
     * With needInfo true and a minicard active, the nav list is filled now. Otherwise the request
     * is kept in needsNavList, so the next bindMinicard fills the list when a card shows.
     */
    private void updateNavigation(boolean needInfo) {
        if (needInfo && activeMinicard != null) {
            // Actualiza la lista para navegar por los pois.
            if (navTitleUnset) {
                activeMinicard.setNavigationListTitle(TextManager.getInstance().getText("view_05_poi_list_nav"));
                activeMinicard.setNavigationCatFormat(TextManager.getInstance().getText("view_05_poi_list_cat"));
                navTitleUnset = false;
            }
            activeMinicard.setNavigationList(itemAdapter.getItems());
            needsNavList = false;
            return;
        }

        // Actualizar al hacerse visible
        needsNavList = needInfo;
    }

    /**
     * Inserta los puntos de interés del panorama actual como items AR para el motor gráfico.
     */
    private void refreshPanoItems() {
        // Both the base image (loaded) and the icon atlas (readyToShow) must be in place, because
        // the AR items take their icon entries from the atlas. Each loader callback calls this
        // method again, so whichever finishes last builds the items.
        if (!loaded || !readyToShow) {
            return;
        }

        // Componer los puntos de interés del panorama
        if (currentPano != -1 && panoSource != null) {
            // Crear los items si el panorama aún no los tiene
            ArrayList items = null;
            PanoCard panoCard = (PanoCard) panoramas.get(currentPano);
            // Items are built only once per panorama and cached in the PanoCard. Moving back to a
            // panorama reuses its items and does not read the route again.
            if (!panoCard.hasPois()) {
                AtlasLoader atlas = panoSource.getPanoTiles();
                if (panoCard.getType() == 1) {
                    // Usar puntos de interés de la ruta excepto los que ya estén en el panorama
                    items = new ArrayList();
                    List<Poi> routePois = panoSource.getPois(null);
                    for (Poi poi : routePois) {
                        // Type 1 panoramas show every route POI except those the card already
                        // lists. Type 1 cards list names to exclude; other types list the ids to
                        // include.
                        if (!panoCard.containsPoi(poi.getName())) {
                            final ARItemConfig local = panoCard.getPoi(poi.getName());
                            // Icon variants 6 and 7 are passed as the two atlas entries for each
                            // AR item, and offsetPoi may swap in a shifted copy of the POI as the
                            // item's tag.
                            final ARItem arItem = new ARItem(poi.getPositionDb(), poi.getZ(), atlas.getEntry(poi.getIconName(6)), atlas.getEntry(poi.getIconName(7)), local, offsetPoi(poi, local));

                            items.add(arItem);
                        }
                    }
                } else {
                    // El panorama indica los puntos de interés por su identificador
                    List poiIds = panoCard.getPoiIds();
                    items = new ArrayList(poiIds.size());
                    for (Object id : poiIds) {
                        Poi poi = panoSource.getPoi((String) id);
                        // Ids that the guide map does not resolve are skipped, so the item list
                        // can be shorter than poiIds.
                        if (poi != null) {
                            final ARItemConfig poiConfig = panoCard.getPoi(poi.getName());
                            final ARItem arItem = new ARItem(poi.getPositionDb(), poi.getZ(), atlas.getEntry(poi.getIconName(6)), atlas.getEntry(poi.getIconName(7)), poiConfig, offsetPoi(poi, poiConfig));

                            items.add(arItem);
                        }
                    }
                }

                // Establecer la lista de items
                panoCard.setPois(items);
            }

            // ¿Se lanzó desde un PDI?
            ARItem selectedPoi = null;
            if (pendingSelectId != null) {
                for (ARItem item : (List<ARItem>) panoCard.getPois()) {
                    Poi poi = (Poi) item.getTag();
                    if (poi != null && pendingSelectId.equals(poi.getName())) {
                        // Item a centrar
                        selectedPoi = item;
                        break;
                    }
                }
            }

            // Determinar si el botón de lista es visible según si hay puntos de interés
            boolean found = panoCard.getPois().size() > 0;
            ViewUtils.setVisibilityValue(btnShowList, found ? View.VISIBLE : View.GONE);

            // Visibilidad de la lista si está desplegada
            if (listShown && listContainer != null) {
                ViewUtils.setVisibilityValue(listContainer, found ? View.VISIBLE : View.INVISIBLE);
            }
            // Asignar los items al motor de realidad aumentada
            // ... e ignorar la selección provocada al centrar en el PDI pendiente
            if (arView != null) {
                // Pasar la colección
                arView.setItems(panoCard.getPois());
                if (selectedPoi != null) {
                    // Set before lookAt so that the next changed selection in onItemsSelected is
                    // swallowed once and the pending item is not centred, given audio or logged a
                    // second time.
                    itemSelected = true;
                    arView.lookAt(selectedPoi);
                    // The lookAt above calls onTargetsFound at once, which makes selectedPoi the
                    // selectedItem shown here.
                    showMinicardFor(selectedItem);
                }
            }

            // El item pendiente ya se ha procesado
            pendingSelectId = null;
        }
    }

    /**
     * Establece el título del banner que corresponde al panorama visitado.
     *
     * @param textView     Título del banner.
     * @param placeholders Tokens de la plantilla.
     */
    private void setBannerTitle(TextView textView, List placeholders) {
        // Título complejo
        if (textView != null) {
            String value = TextManager.replaceTokens(textView.getText().toString(), placeholders);
            textView.setText(value);
        }
    }

}
