/*
 * Renders the app's main screen as a Compose tree: a scaffold with a bottom navigation bar, a
 * width-capped column with a header and conditional status banners, and below them the body of
 * whichever tab the caller passes in. All data flows down from one PumpUiState, and all user
 * intent flows back up through the DashboardActions callbacks and onTabSelected. The screen holds
 * no tab selection of its own, so a tab only changes when the caller feeds the new value back in
 * as selectedTab. AgpStats is derived once per state and shared by the dashboard and analytics
 * tabs. Both of those tabs host the same chart card, wired to the same viewport snapshot and
 * onViewportApplied callback.
 */
package pl.elbenex.mglycemia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pl.elbenex.mglycemia.AlarmDelivery
import pl.elbenex.mglycemia.PumpController
import pl.elbenex.mglycemia.PumpUiState
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.core.ble.read.TherapyControlState
import pl.elbenex.mglycemia.ui.analytics.AgpStats
import pl.elbenex.mglycemia.ui.components.AppTab
import pl.elbenex.mglycemia.ui.components.ActionButton
import pl.elbenex.mglycemia.ui.components.AgpTargetsGuideCard
import pl.elbenex.mglycemia.ui.components.ClinicalStatsSection
import pl.elbenex.mglycemia.ui.components.HeroGlucoseSection
import pl.elbenex.mglycemia.ui.components.HourlyProfileCard
import pl.elbenex.mglycemia.ui.components.InfoBanner
import pl.elbenex.mglycemia.ui.components.ModernChartCard
import pl.elbenex.mglycemia.ui.components.ModernHeader
import pl.elbenex.mglycemia.ui.components.ModernNavBar
import pl.elbenex.mglycemia.ui.components.SectionCard
import pl.elbenex.mglycemia.ui.components.TelemetryCardsSection
import pl.elbenex.mglycemia.ui.components.TirTrendCard
import pl.elbenex.mglycemia.ui.history.HistoryScreen
import pl.elbenex.mglycemia.ui.pump.PumpScreen
import pl.elbenex.mglycemia.ui.settings.SettingsScreen
import pl.elbenex.mglycemia.ui.theme.MGlycemiaTheme
import pl.elbenex.mglycemia.ui.theme.AccentCyan
import pl.elbenex.mglycemia.ui.theme.GlucoseHigh
import pl.elbenex.mglycemia.ui.theme.GlucoseLow
import pl.elbenex.mglycemia.ui.theme.rememberThemeDark

/**
 * Glavni dashboard — header, banneri stanja i sadržaj izabranog taba.
 *
 * Layout:
 *  - Header: pump model + connection
 *  - Tab bar: Dashboard | Analytics | History | Pump | Settings
 *  - DASHBOARD: hero glukoza → chart → klinička statistika → telemetrija
 *  - ANALYTICS: statistika, chart, satni profil, TIR trend, AGP vodič, AGP izvještaj
 *  - HISTORY: events + Export CSV
 */
@Composable
fun ModernDashboardScreen(
    state: PumpUiState,
    actions: DashboardActions,
    updateUi: UpdateUiState,
    appVersion: String,
    debugEnabled: Boolean,
    buildNumber: String?,
    snapshot: ChartViewportSnapshot?,
    onViewportApplied: () -> Unit,
    selectedTab: AppTab,
    onTabSelected: (AppTab) -> Unit,
    onHeroClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    backupBusy: Boolean = false,
    backupMessage: String? = null,
) {
    // The remember key is the whole state, compared with equals. A new AgpStats is computed only
    // when a different state arrives; recompositions such as a tab switch with an unchanged state
    // reuse the cached stats.
    val stats = remember(state) { AgpStats.from(state) }
    // The theme wraps the entire scaffold, so the nav bar, header, banners and tab bodies all
    // resolve colours from the same light or dark scheme.
    MGlycemiaTheme(darkTheme = rememberThemeDark()) {
        // With safeDrawing insets, innerPadding covers the system bars, cutouts and the bottom bar
        // height. Applying it to the Box below keeps content from drawing under the navigation
        // bar.
        Scaffold(
            bottomBar = { ModernNavBar(selectedTab = selectedTab, onTabSelected = onTabSelected) },
            containerColor = MaterialTheme.colorScheme.background,
            contentWindowInsets = WindowInsets.safeDrawing,
        ) { innerPadding ->
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Caps the content at 720dp on wide screens, and the outer Box's TopCenter
                // alignment centres it. fillMaxHeight gives the column a bounded height, which the
                // weight(1f) tab area below needs in order to take the remaining space.
                Column(
                    modifier = Modifier
                        .widthIn(max = 720.dp)
                        .fillMaxHeight(),
                ) {
                    // The header and banners sit outside the scrolling tab bodies, so they stay
                    // pinned while tab content scrolls beneath them. Each banner brings its own
                    // 8dp spacer, so no gap is left when nothing is shown.
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp),
                    ) {
                        // The header's settings action switches to the PUMP tab, not to SETTINGS.
                        ModernHeader(
                            pumpName = state.pumpModel,
                            connection = state.connection,
                            onSettingsClick = { onTabSelected(AppTab.PUMP) },
                        )
                        // The error banner needs a non-null message that is not blank. A message
                        // of only spaces shows nothing.
                        state.lastError?.takeIf { it.isNotBlank() }?.let { err ->
                            InfoBanner(text = err, color = GlucoseLow)
                            Spacer(Modifier.height(8.dp))
                        }
                        // Alarm delivery problem banner: only for the
                        // PRIMARY_PUMP role; tap opens the alarm settings
                        // of the affected channel.
                        state.alarmDeliveryIssue
                            ?.takeIf { state.appRole == PumpController.AppRole.PRIMARY_PUMP }
                            ?.let { issue ->
                                val text = when (issue.problem) {
                                    // The when is used as an expression over the Problem enum, so
                                    // it must be exhaustive. A new Problem value will not compile
                                    // until it gets its own string here.
                                    AlarmDelivery.Problem.NOTIFICATIONS_OFF ->
                                        stringResource(R.string.alarm_delivery_notifications_off)
                                    // A null channel name is passed as an empty string, so the
                                    // format argument is never null.
                                    AlarmDelivery.Problem.CHANNEL_MUTED ->
                                        stringResource(
                                            R.string.alarm_delivery_channel_muted,
                                            issue.channelName ?: "",
                                        )
                                }
                                InfoBanner(
                                    text = text,
                                    color = GlucoseLow,
                                    modifier = Modifier.clickable {
                                        // The tap passes the channelId carried by the detected
                                        // issue, so the settings opened are those of the affected
                                        // channel.
                                        actions.onOpenAlarmSettings(issue.channelId)
                                    },
                                )
                                Spacer(Modifier.height(8.dp))
                            }
                        // STOP and PAUSE both produce the same stopped-therapy banner. Any other
                        // therapy state, including null, shows none.
                        if (state.therapyState == TherapyControlState.STOP ||
                            state.therapyState == TherapyControlState.PAUSE
                        ) {
                            InfoBanner(
                                text = stringResource(R.string.therapy_state_stopped_banner),
                                color = GlucoseLow,
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        // Both fields are nullable and are compared against explicit true and
                        // false. An unknown value hides the banner: for example, paired=true with
                        // connected=null shows nothing, and only paired=true with connected=false
                        // shows it.
                        if (state.sensorPaired == true && state.sensorConnected == false) {
                            InfoBanner(
                                text = stringResource(R.string.sensor_connection_lost_banner),
                                color = GlucoseHigh,
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        // The virtual pump banner is independent of the other banners and can
                        // stack with them.
                        if (state.virtualPump) {
                            InfoBanner(
                                text = stringResource(R.string.virtual_pump_banner),
                                color = GlucoseHigh,
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        // Onboarding hint dok pumpa nije uparena (paired=false)
                        if (!state.isPaired) {
                            // The onboarding card routes to the PUMP tab, the same destination as
                            // the header action.
                            OnboardingCard(onClick = { onTabSelected(AppTab.PUMP) })
                            Spacer(Modifier.height(8.dp))
                        }
                    }

                    // weight(1f) gives the tab body all the height left after the header and
                    // banners. The body therefore shrinks as banners appear, and each tab scrolls
                    // within this box.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        when (selectedTab) {
                            // The dashboard and analytics tabs receive the same snapshot and
                            // onViewportApplied. A pending viewport is applied by whichever of the
                            // two charts is currently composed.
                            AppTab.DASHBOARD -> DashboardTab(
                                state = state,
                                stats = stats,
                                actions = actions,
                                snapshot = snapshot,
                                onViewportApplied = onViewportApplied,
                                onHeroClick = onHeroClick,
                            )
                            AppTab.ANALYTICS -> AnalyticsTab(
                                state = state,
                                stats = stats,
                                actions = actions,
                                snapshot = snapshot,
                                onViewportApplied = onViewportApplied,
                            )
                            // History takes its lines, counts, lag and annotations straight from
                            // state. Export and annotation deletion go back through actions.
                            AppTab.HISTORY -> HistoryScreen(
                                lines = state.historyLines,
                                total = state.eventsCount,
                                onExport = actions.onExportCsv,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(horizontal = 16.dp),
                                historyLagS = state.historyLag,
                                annotations = state.annotations,
                                onDeleteAnnotation = actions.onDeleteAnnotation,
                            )
                            // The scroll state is remembered inside this when branch. Leaving the
                            // tab drops it from composition, so returning to PUMP starts scrolled
                            // to the top. SETTINGS behaves the same way.
                            AppTab.PUMP -> Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .verticalScroll(rememberScrollState())
                                    .padding(horizontal = 16.dp),
                            ) {
                                PumpScreen(
                                    state = state,
                                    actions = actions,
                                )
                            }
                            AppTab.SETTINGS -> Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .verticalScroll(rememberScrollState())
                                    .padding(horizontal = 16.dp),
                            ) {
                                // SettingsScreen receives the whole actions object, and
                                // onProvideLog is also handed over as its own parameter.
                                SettingsScreen(
                                    state = state,
                                    actions = actions,
                                    updateUi = updateUi,
                                    versionName = appVersion,
                                    debugEnabled = debugEnabled,
                                    buildNumber = buildNumber,
                                    onProvideLog = actions.onProvideLog,
                                    backupBusy = backupBusy,
                                    backupMessage = backupMessage,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out the dashboard body in a single scrolling column with 16dp horizontal padding.
 */
@Composable
private fun DashboardTab(
    state: PumpUiState,
    stats: AgpStats,
    actions: DashboardActions,
    snapshot: ChartViewportSnapshot?,
    onViewportApplied: () -> Unit,
    onHeroClick: () -> Unit,
) {
    // The scroll state is created per composition of this tab. Switching away and back resets the
    // position.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        // A tap on the hero reading goes to the caller's onHeroClick, which defaults to doing
        // nothing.
        HeroGlucoseSection(state = state, onTap = onHeroClick)
        Spacer(Modifier.height(16.dp))
        // All chart callbacks pass straight through from actions, except onViewportApplied, which
        // comes from the screen parameters. This call matches the one in AnalyticsTab argument for
        // argument, so the chart behaves the same on both tabs.
        ModernChartCard(
            state = state,
            snapshot = snapshot,
            onWindowSelected = actions.onWindowSelected,
            onChartOlderDataNeeded = actions.onChartOlderDataNeeded,
            onChartNewerDataNeeded = actions.onChartNewerDataNeeded,
            onChartAtLiveEdge = actions.onChartAtLiveEdge,
            onChartViewportCaptured = actions.onChartViewportCaptured,
            onViewportApplied = onViewportApplied,
            onOpenFullscreenChart = actions.onOpenFullscreenChart,
            onAddAnnotation = actions.onAddAnnotation,
        )
        Spacer(Modifier.height(16.dp))
        // Reuses the AgpStats cached at screen level instead of deriving it again from state.
        ClinicalStatsSection(state = state, stats = stats)
        Spacer(Modifier.height(16.dp))
        TelemetryCardsSection(state = state)
        // The larger trailing spacer leaves room below the last card at the end of the scroll.
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Analytics tab — odvojen od dashboarda: statistike, AGP grafik, satni
 * profil, TIR trend, AGP vodič do ciljeva i izvoz AGP izvještaja (PDF).
 */
@Composable
private fun AnalyticsTab(
    state: PumpUiState,
    stats: AgpStats,
    actions: DashboardActions,
    snapshot: ChartViewportSnapshot?,
    onViewportApplied: () -> Unit,
) {
    // Like the dashboard tab, this column scrolls itself and resets its position each time the tab
    // is entered.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        Text(
            text = stringResource(R.string.analytics_title),
            style = MaterialTheme.typography.labelSmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            ),
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
        )
        // Stats come first here, ahead of the chart, which is the reverse of the dashboard tab's
        // order.
        ClinicalStatsSection(state = state, stats = stats)
        Spacer(Modifier.height(16.dp))
        // The chart wiring is identical to DashboardTab's, so viewport capture, paging to older or
        // newer data and fullscreen requests reach the same actions from either tab.
        ModernChartCard(
            state = state,
            snapshot = snapshot,
            onWindowSelected = actions.onWindowSelected,
            onChartOlderDataNeeded = actions.onChartOlderDataNeeded,
            onChartNewerDataNeeded = actions.onChartNewerDataNeeded,
            onChartAtLiveEdge = actions.onChartAtLiveEdge,
            onChartViewportCaptured = actions.onChartViewportCaptured,
            onViewportApplied = onViewportApplied,
            onOpenFullscreenChart = actions.onOpenFullscreenChart,
            onAddAnnotation = actions.onAddAnnotation,
        )
        Spacer(Modifier.height(16.dp))
        // The hourly profile and TIR trend work from the raw glucoseHistory, not from the cached
        // AgpStats. Only the hourly profile and the targets guide receive the unit.
        HourlyProfileCard(state.glucoseHistory, state.unit)
        Spacer(Modifier.height(16.dp))
        TirTrendCard(state.glucoseHistory)
        Spacer(Modifier.height(16.dp))
        AgpTargetsGuideCard(state.unit)
        Spacer(Modifier.height(16.dp))
        // The report card only triggers export through onExportAgpReport. Any outcome or feedback
        // is handled outside this screen.
        SectionCard(title = stringResource(R.string.agp_report_card_title)) {
            Text(
                text = stringResource(R.string.agp_report_card_sub),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
            Spacer(Modifier.height(12.dp))
            ActionButton(
                text = stringResource(R.string.btn_export_agp_pdf),
                icon = Icons.Default.FileDownload,
                onClick = actions.onExportAgpReport,
            )
        }
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Prompts the user to pair a pump, and delegates the button action to the caller's onClick.
 */
@Composable
private fun OnboardingCard(onClick: () -> Unit) {
    SectionCard(title = stringResource(R.string.onboarding_title)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 40dp circular badge filled with the accent colour at 15% alpha frames the 20dp
            // icon centred in it.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(AccentCyan.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                // The positional arguments are a null content description, which marks the icon as
                // decorative for accessibility, and an AccentCyan tint.
                Icon(Icons.Default.Bluetooth, null, Modifier.size(20.dp), AccentCyan)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the description take the width left beside the badge and wrap there,
            // rather than pushing the badge off the row.
            Text(
                text = stringResource(R.string.onboarding_desc),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(12.dp))
        // The button reuses the Bluetooth icon, and its action is whatever the caller passes in,
        // which here switches to the PUMP tab.
        ActionButton(
            text = stringResource(R.string.onboarding_go),
            icon = Icons.Default.Bluetooth,
            onClick = onClick,
        )
    }
}
